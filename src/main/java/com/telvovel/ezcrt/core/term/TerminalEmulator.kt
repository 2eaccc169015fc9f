/*
 * Turns a byte stream from a host into a grid of styled cells. append feeds each byte through a
 * streaming UTF-8 decoder into process, a state machine that routes code points to print, control
 * handling, ESC/CSI/OSC handlers and string-swallowing states. Those handlers move the cursor and
 * edit rows of the active buffer, main or alternate. Rows scrolled off the main screen go into a
 * bounded scrollback deque. Parser state, margins, charset flags and pendingWrap live in fields
 * that persist across calls, so a sequence split between two append calls resumes where it
 * stopped; reads, resize and reset share the same monitor as append.
 */
package com.telvovel.ezcrt.core.term

/**
 * vt100/xterm-class emulator: a byte stream goes in via [append], the view reads [row]/[lineText].
 * Public entry points are synchronized, so a reader never sees a half-updated screen.
 */
class TerminalEmulator(
    columns: Int,
    rows: Int,
    /** Maximum number of lines kept in history. */
    val scrollbackMax: Int = 2000,
    /** Sink for terminal replies (DA, DSR), delivered synchronously from append(). */
    private val reply: (ByteArray) -> Unit = {}
) {
    // Both dimensions change only through resize; every row, the scrollback rows and the tab-stop
    // array are sized from columns, so they must agree with it.
    var columns = columns; private set
    var rows = rows; private set

    // Stays within 0..columns-1 even after printing into the last column; the position one past
    // the end is represented by pendingWrap instead.
    var cursorX = 0; private set
    var cursorY = 0; private set
    // Packed color and attribute word built by Style.encode; sgr rewrites it and print copies it
    // into each cell it writes.
    var style: Long = Style.NORMAL; private set
    var cursorVisible = true; private set
    /** DECCKM (mode 1). */
    var applicationCursorKeys = false; private set
    var applicationKeypad = false; private set
    var bracketedPaste = false; private set
    /** DECAWM (mode 7). */
    var autoWrap = true; private set
    var insertMode = false; private set
    // When set, CUP and VPA rows count from the top margin, moveTo clamps into top..bottom, and
    // the CPR reply is reported relative to top.
    var originMode = false; private set
    // LNM, switched by CSI 20 h/l; when on, LF, VT and FF also return the cursor to column 0.
    var newLineMode = false; private set
    // Capped at 256 characters by oscDone and cleared by reset.
    var title: String = ""; private set
    /** Bumped on every change, so readers can tell that the screen changed. */
    var generation: Long = 0L; private set

    /** Number of BEL (0x07) received. */
    var bellCount = 0; private set
    /** Invoked on BEL and on a title change (OSC 0/2). */
    var onBell: (() -> Unit)? = null
    var onTitle: ((String) -> Unit)? = null

    /** True while the alternate screen (vim, a full-screen TUI) is shown instead of the main one. */
    val altScreenActive get() = screen === alt

    /** Number of history lines. In [row], index 0 is the top screen row; negative indexes reach
     * into history, -1 being the newest history line. */
    @get:Synchronized
    val scrollbackSize get() = scrollback.size
    // Negative indexes count back from the end of the deque: with 3 history lines, -1 is
    // scrollback[2] and -3 is scrollback[0]; an index outside history or screen throws.
    @Synchronized
    fun row(index: Int): TermRow = if (index >= 0) screen[index] else scrollback[scrollback.size + index]
    @Synchronized
    fun lineText(index: Int): String = row(index).text()
    // trimEnd only strips newline characters at the very end, so empty bottom rows vanish while
    // whatever text() returns inside a row is kept.
    @Synchronized
    fun screenText(): String = screen.joinToString("\n") { it.text() }.trimEnd('\n')

    // Encodes as UTF-8 and reuses the byte path, so the decoder sees the same bytes a host would
    // send.
    fun append(text: String) = append(text.toByteArray(Charsets.UTF_8))

    @Synchronized
    fun append(data: ByteArray, offset: Int = 0, length: Int = data.size) {
        var i = offset
        val end = offset + length
        while (i < end) {
            decodeByte(data[i].toInt() and 0xFF)
            i++
        }
        generation++
    }

    // --- UTF-8 streaming decoder --- (strict: malformed sequences emit U+FFFD and resync instead
    // of swallowing the byte that breaks them.)
    private var utf8Need = 0; private var utf8Cp = 0; private var utf8Min = 0
    // utf8Need counts continuation bytes still expected, utf8Cp accumulates payload bits and
    // utf8Min is the smallest value legal for that length. Example: E2 94 80 sets need 2 and cp
    // 0x2, then cp becomes 0x94, then 0x2500, which is at least 0x800 and is passed on.
    private fun decodeByte(b: Int) {
        if (utf8Need > 0) {
            if (b and 0xC0 == 0x80) {
                utf8Cp = (utf8Cp shl 6) or (b and 0x3F); utf8Need--
                if (utf8Need == 0) {
                    val cp = utf8Cp
                    // Overlong forms below utf8Min, values above U+10FFFF and surrogate halves all
                    // become U+FFFD; for example C0 80 decodes to 0, below the minimum 0x80.
                    process(if (cp >= utf8Min && cp <= 0x10FFFF && cp !in 0xD800..0xDFFF) cp
                    else ReplacementChar)
                }
                return
            }
            // A non-continuation byte ends the sequence early: one U+FFFD stands for the partial
            // character, then the same byte is examined below as a fresh lead, so an ESC after a
            // truncated character still starts a sequence.
            utf8Need = 0
            process(ReplacementChar)
            // fall through: reprocess this byte as a fresh start byte
        }
        when {
            b < 0x80 -> process(b)
            // Lead bytes keep only their payload bits and set how many continuation bytes follow;
            // F5 to F7 pass the four-byte mask but always decode above U+10FFFF and are rejected
            // once complete.
            b and 0xE0 == 0xC0 -> { utf8Need = 1; utf8Cp = b and 0x1F; utf8Min = 0x80 }
            b and 0xF0 == 0xE0 -> { utf8Need = 2; utf8Cp = b and 0x0F; utf8Min = 0x800 }
            b and 0xF8 == 0xF0 -> { utf8Need = 3; utf8Cp = b and 0x07; utf8Min = 0x10000 }
            else -> process(ReplacementChar)   // stray continuation / 0xFE / 0xFF
        }
    }

    // --- Escape-state machine ---
    private enum class State { GROUND, ESC, ESC_INTER, CSI, OSC, OSC_ESC, STRING, STRING_ESC }

    // Persists between append calls, so a sequence split across reads continues in the same state.
    private var state = State.GROUND
    // Shared by ESC and CSI: escape stores the designator byte here for escIntermediate, and
    // csiByte stores any CSI intermediate for csiDispatch.
    private var intermediate = 0                      // first intermediate of ESC sequence
    // Up to 32 numeric CSI parameters; each value saturates at 0xFFFF so a long digit run cannot
    // overflow.
    private val params = IntArray(32)
    // 0 means no parameter seen, which sgr treats as a reset and p() as all defaults; a separator
    // raises it, so an empty field counts as 0.
    private var paramCount = 0                        // index+1 of the parameter being filled
    private var paramStarted = false
    private var privateMarker = 0                     // '?' or '>' after CSI
    // OSC payload, cleared when ESC ] starts a new one; process stops appending once it holds 4096
    // chars.
    private val osc = StringBuilder()

    private fun process(cp: Int) {
        // CAN/SUB abort any sequence in progress, and ESC restarts one — in every state except
        // the string-swallowing ones (OSC/DCS consume bytes until their own terminator).
        if (cp < 0x20 && state != State.OSC && state != State.STRING) {
            when (cp) {
                // CAN and SUB discard whatever sequence was being parsed and print nothing.
                0x18, 0x1A -> { state = State.GROUND; return }
                // ESC restarts even mid-CSI, so a truncated sequence never swallows the next one.
                ESC -> { state = State.ESC; intermediate = 0; return }
                else -> {
                    // Outside GROUND a BEL abandons the pending sequence without ringing; in
                    // OSC_ESC this means the title is dropped, not applied.
                    if (state != State.GROUND && cp == 0x07) { state = State.GROUND; return }
                    // C0 inside a sequence executes without disturbing it
                    control(cp); return
                }
            }
        }
        when (state) {
            State.GROUND -> print(cp)
            State.ESC -> escape(cp)
            State.ESC_INTER -> escIntermediate(cp)
            State.CSI -> csiByte(cp)
            State.OSC -> when (cp) {
                // BEL is accepted as an OSC terminator alongside ESC backslash.
                0x07 -> { oscDone(); state = State.GROUND }
                ESC -> state = State.OSC_ESC
                else -> if (osc.length < 4096) osc.appendCodePoint(cp)
            }
            // Any byte other than backslash after ESC inside OSC abandons the payload; that byte
            // is consumed, not reinterpreted.
            State.OSC_ESC -> {
                if (cp == '\\'.code) oscDone()           // ESC \ = string terminator
                state = State.GROUND
            }
            // DCS, APC, PM and SOS bodies are discarded byte by byte; only BEL or ESC backslash
            // ends them.
            State.STRING -> when (cp) {
                0x07 -> state = State.GROUND
                ESC -> state = State.STRING_ESC
            }
            // ESC followed by anything but backslash resumes swallowing, so the string stays open.
            State.STRING_ESC -> { state = if (cp == '\\'.code) State.GROUND else State.STRING }
        }
    }

    private fun control(cp: Int) {
        when (cp) {
            // Reached only in GROUND, since process consumes a mid-sequence BEL as a terminator;
            // onBell runs synchronously inside append, under the monitor.
            0x07 -> { bellCount++; onBell?.invoke() }
            // With a wrap pending the cursor already sits on the last column, so BS only clears
            // the flag and the next character overwrites that column.
            0x08 -> if (pendingWrap) pendingWrap = false else if (cursorX > 0) cursorX--
            0x09 -> tab(1)
            0x0A, 0x0B, 0x0C -> {         // LF, VT, FF
                lineFeed()
                // LNM makes LF carry CR itself.
                if (newLineMode) cursorX = 0
            }
            0x0D -> { cursorX = 0; pendingWrap = false }
            // SO and SI lock G1 or G0 as the active set; print consults whichever side is locked.
            0x0E -> useG1 = true                          // SO
            0x0F -> useG1 = false                         // SI
        }
    }

    private var useG1 = false
    // Set by ESC ( 0 or ESC ) 0 and cleared by any other final byte for that slot; saved and
    // restored with the cursor.
    private var g0Graphics = false
    private var g1Graphics = false
    private var lastPrinted = 0   // REP (CSI b) repeats the most recent printable character.

    private fun print(codePoint: Int) {
        var cp = codePoint
        // DEC special-graphics charset: borders and many status/progress bars draw with
        // ordinary letters (`qqqq` -> ─) once the matching charset is designated. Honor the
        // currently-locked side.
        val graphics = if (useG1) g1Graphics else g0Graphics
        // Only 0x5F..0x7E are candidates, and codes missing from the table print unchanged.
        if (graphics && cp in 0x5F..0x7E) DEC_GRAPHICS[cp]?.let { cp = it }
        if (cp == 0x7F) return                            // DEL prints nothing
        // A width of 0 skips the character entirely; a width of 2 also claims the next cell as a
        // WIDE_TAIL spacer.
        val w = WcWidth.width(cp)
        if (w == 0) return                                // combining marks are dropped

        // The deferred wrap happens only when a printable arrives: the full row is flagged wrapped
        // so textBetween joins it with the next; with autowrap off the character overwrites the
        // last column instead.
        if (pendingWrap) {
            if (autoWrap) { screen[cursorY].wrapped = true; cursorX = 0; lineFeed() }
            pendingWrap = false
        }
        // A wide glyph that cannot fit at the last column wraps whole instead of splitting its tail.
        if (w == 2 && cursorX == columns - 1) {
            if (!autoWrap) return
            screen[cursorY].cp[cursorX] = 0
            screen[cursorY].wrapped = true; cursorX = 0; lineFeed()
        }
        val row = screen[cursorY]
        // Insert mode shifts the rest of the row right by the glyph's width before writing; cells
        // pushed past the right edge are lost.
        if (insertMode) insertChars(w)
        // Overwriting half of an existing wide glyph must blank its partner cell.
        if (row.cp[cursorX] == WIDE_TAIL && cursorX > 0) row.cp[cursorX - 1] = 0
        if (w == 1 && cursorX + 1 < columns && row.cp[cursorX + 1] == WIDE_TAIL) row.cp[cursorX + 1] = 0
        row.cp[cursorX] = cp
        row.st[cursorX] = style
        if (w == 2) {
            row.cp[cursorX + 1] = WIDE_TAIL
            row.st[cursorX + 1] = style
        }
        lastPrinted = cp
        cursorX += w
        // Example with 80 columns: a narrow glyph at x 79 gives x 80, which becomes x 79 with a
        // wrap pending.
        if (cursorX >= columns) { cursorX = columns - 1; pendingWrap = true }
    }

    /** Blank cells take the current background (BCE), with the default foreground. */
    private fun blankStyle(): Long =
        Style.encode(Style.COLOR_DEFAULT, Style.bg(style), 0L)

    // Only a cursor exactly on the bottom margin scrolls; below the margin it moves down to row
    // rows-1 and then stays without scrolling.
    private fun lineFeed() {
        pendingWrap = false
        when {
            // At the bottom margin the region scrolls; elsewhere the cursor just moves down.
            cursorY == bottom -> scrollUp(1)
            cursorY < rows - 1 -> cursorY++
        }
    }

    private fun reverseIndex() {
        pendingWrap = false
        when {
            // Mirror of lineFeed: the region scrolls down only at the top margin, otherwise the
            // cursor stops at row 0.
            cursorY == top -> scrollDown(1)
            cursorY > 0 -> cursorY--
        }
    }

    // The count is capped at the region height. Each step shifts row references up and installs a
    // fresh blank row at the bottom; the evicted row object itself enters history, not a copy.
    private fun scrollUp(n: Int, history: Boolean = true) {
        val count = n.coerceAtMost(bottom - top + 1)
        repeat(count) {
            val evicted = screen[top]
            for (y in top until bottom) screen[y] = screen[y + 1]
            screen[bottom] = TermRow(columns).also { it.clear(0, columns, blankStyle()) }
            // Only lines scrolled off the top of the main screen go into history; deleted lines don't.
            if (history && top == 0 && screen === main && scrollbackMax > 0) {
                scrollback.addLast(evicted)
                // Oldest lines fall off the front once the deque exceeds scrollbackMax.
                while (scrollback.size > scrollbackMax) scrollback.removeFirst()
            }
        }
    }

    // Same cap as scrollUp; the bottom row of the region is discarded and never enters history.
    private fun scrollDown(n: Int) {
        val count = n.coerceAtMost(bottom - top + 1)
        repeat(count) {
            for (y in bottom downTo top + 1) screen[y] = screen[y - 1]
            screen[top] = TermRow(columns).also { it.clear(0, columns, blankStyle()) }
        }
    }

    // Advances one column at a time, counting stops passed, and halts at the last column even if
    // fewer stops were found. Example with default stops: x 3 and n 2 ends at 16.
    private fun tab(n: Int) {
        pendingWrap = false
        var remaining = n
        while (remaining > 0 && cursorX < columns - 1) {
            cursorX++
            if (tabStops[cursorX]) remaining--
        }
    }

    // Moves left until n stops are counted or column 0 is reached; unlike tab it leaves
    // pendingWrap alone.
    private fun backTab(n: Int) {
        var remaining = n
        while (remaining > 0 && cursorX > 0) {
            cursorX--
            if (tabStops[cursorX]) remaining--
        }
    }

    // Default stops at columns 0, 8, 16 and so on; rebuilt by reset and resize, which drops stops
    // set by HTS.
    private var tabStops = BooleanArray(columns) { it % 8 == 0 }

    // state drops to GROUND first, so only branches that name a new state keep the parser inside a
    // sequence; unknown finals are ignored.
    private fun escape(cp: Int) {
        state = State.GROUND
        when (cp.toChar()) {
            '[' -> { state = State.CSI; paramCount = 0; paramStarted = false
                     privateMarker = 0; intermediate = 0; params.fill(0) }
            ']' -> { state = State.OSC; osc.setLength(0) }
            'P', '_', '^', 'X' -> state = State.STRING        // DCS, APC, PM, SOS
            '(', ')', '*', '+' -> { state = State.ESC_INTER; intermediate = cp }
            '#' -> { state = State.ESC_INTER; intermediate = cp }
            '7' -> saveCursor()
            '8' -> restoreCursor()
            '=' -> applicationKeypad = true
            '>' -> applicationKeypad = false
            'c' -> reset()
            'D' -> lineFeed()                                 // IND
            'E' -> { cursorX = 0; lineFeed() }                // NEL
            'M' -> reverseIndex()
            'H' -> tabStops[cursorX] = true                   // HTS
            ' ', '%' -> { state = State.ESC_INTER; intermediate = cp }
            else -> {}
        }
    }

    // An open or close parenthesis followed by 0 selects line graphics for G0 or G1; any other
    // final, such as B, selects the normal set.
    private fun escIntermediate(cp: Int) {
        state = State.GROUND
        when (intermediate.toChar()) {
            '(' -> g0Graphics = cp == '0'.code
            ')' -> g1Graphics = cp == '0'.code
            '#' -> if (cp == '8'.code) {                     // DECALN: fill the screen with 'E'
                // Writes E into every cell of the active screen with the normal style and homes
                // the cursor; margins and wrapped flags are untouched.
                for (row in screen) { for (x in 0 until columns) { row.cp[x] = 'E'.code; row.st[x] = Style.NORMAL } }
                cursorX = 0; cursorY = 0
            }
            else -> {}
        }
    }

    private fun csiByte(cp: Int) {
        when (cp) {
            in '0'.code..'9'.code -> {
                // A digit with no separator yet opens parameter 1. Example: 1;25 leaves params[0]
                // = 1, params[1] = 25 and paramCount 2.
                if (paramCount == 0) paramCount = 1
                val i = paramCount - 1
                if (i < params.size) params[i] = (params[i] * 10 + (cp - '0'.code)).coerceAtMost(0xFFFF)
                paramStarted = true
            }
            ';'.code, ':'.code -> {                           // ':' separates SGR subparameters
                // A leading separator also opens parameter 1, so ;5H reads as 0;5 and p() turns
                // the 0 into its default; colon is handled exactly like semicolon.
                if (paramCount == 0) paramCount = 1
                if (paramCount < params.size) paramCount++
            }
            in 0x3C..0x3F -> privateMarker = cp               // < = > ?
            in 0x20..0x2F -> intermediate = cp
            in 0x40..0x7E -> { state = State.GROUND; csiDispatch(cp.toChar()) }
            else -> state = State.GROUND
        }
    }

    // Zero counts as absent, so CSI 0 A moves one row just like CSI A; p0 keeps an explicit 0 for
    // mode and selector parameters.
    private fun p(i: Int, default: Int): Int =
        if (i < paramCount && params[i] != 0) params[i] else default

    private fun p0(i: Int): Int = if (i < paramCount) params[i] else 0

    private fun csiDispatch(final: Char) {
        // Cursor-affecting finals cancel a pending wrap; only m, n, h and l keep it, so a style
        // change between a last-column character and the next one keeps the deferred wrap.
        pendingWrap = pendingWrap && (final == 'm' || final == 'n' || final == 'h' || final == 'l')
        // With ? each listed mode is applied; an empty list still runs once with mode 0, which
        // decMode ignores. The > marker only answers secondary DA.
        when (privateMarker) {
            '?'.code -> when (final) {
                'h' -> for (i in 0 until maxOf(paramCount, 1)) decMode(p0(i), true)
                'l' -> for (i in 0 until maxOf(paramCount, 1)) decMode(p0(i), false)
            }
            '>'.code -> if (final == 'c') reply("\u001b[>0;10;0c")   // secondary DA
            else -> when {
                intermediate == '!'.code && final == 'p' -> softReset()          // DECSTR
                intermediate != 0 -> {}                                          // other ESC [ x sp forms
                else -> when (final) {
                    'A' -> cursorY = (cursorY - p(0, 1)).coerceAtLeast(if (cursorY >= top) top else 0)
                    'B' -> cursorY = (cursorY + p(0, 1)).coerceAtMost(if (cursorY > bottom) rows - 1 else bottom)
                    'C', 'a' -> cursorX = (cursorX + p(0, 1)).coerceAtMost(columns - 1)
                    'D' -> cursorX = (cursorX - p(0, 1)).coerceAtLeast(0)
                    'E' -> { cursorY = (cursorY + p(0, 1)).coerceAtMost(if (cursorY > bottom) rows - 1 else bottom); cursorX = 0 }
                    'F' -> { cursorY = (cursorY - p(0, 1)).coerceAtLeast(if (cursorY >= top) top else 0); cursorX = 0 }
                    'G', '`' -> cursorX = (p(0, 1) - 1).coerceIn(0, columns - 1)
                    'H', 'f' -> moveTo(p(1, 1) - 1, p(0, 1) - 1)
                    'd' -> cursorY = (p(0, 1) - 1 + if (originMode) top else 0).coerceIn(0, rows - 1)
                    'e' -> cursorY = (cursorY + p(0, 1)).coerceAtMost(rows - 1)  // VPR
                    'I' -> tab(p(0, 1))                                          // CHT
                    'Z' -> backTab(p(0, 1))                                      // CBT
                    'b' -> if (lastPrinted != 0) {                               // REP
                        // REP is capped at one screenful, and each repeat goes through print, so
                        // it wraps, scrolls and honors insert mode like typed text.
                        val total = p(0, 1).coerceAtMost(columns * rows)
                        repeat(total) { print(lastPrinted) }
                    }
                    'g' -> when (p0(0)) {                                        // TBC
                        // TBC 0 clears the stop at the cursor column and 3 clears all stops; other
                        // values do nothing.
                        0 -> tabStops[cursorX] = false; 3 -> tabStops.fill(false)
                    }
                    'J' -> eraseDisplay(p0(0))
                    'K' -> eraseLine(p0(0))
                    'X' -> screen[cursorY].clear(cursorX, cursorX + p(0, 1), blankStyle())
                    '@' -> insertChars(p(0, 1))
                    'P' -> deleteChars(p(0, 1))
                    'L' -> if (cursorY in top..bottom) { val t = top; top = cursorY
                                                         // IL and DL move the top margin to the cursor row so
                                                         // the shared scroll routines act on cursor..bottom,
                                                         // then restore it; outside the region they do
                                                         // nothing.
                                                         scrollDown(p(0, 1)); top = t; cursorX = 0 }
                    'M' -> if (cursorY in top..bottom) { val t = top; top = cursorY
                                                         // history = false keeps deleted lines out of
                                                         // scrollback even when the cursor is on row 0.
                                                         scrollUp(p(0, 1), history = false); top = t; cursorX = 0 }
                    'S' -> scrollUp(p(0, 1))
                    'T' -> scrollDown(p(0, 1))
                    'r' -> {
                        // Defaults are 1 and rows; a region needs at least two lines, so CSI 5;5 r
                        // is ignored. A valid one homes the cursor, onto the new top in origin
                        // mode.
                        val t = p(0, 1) - 1; val b = p(1, rows) - 1
                        if (t < b && b < rows) { top = t; bottom = b; moveTo(0, 0) }
                    }
                    's' -> saveCursor()
                    'u' -> restoreCursor()
                    'h' -> ansiMode(p0(0), true)
                    'l' -> ansiMode(p0(0), false)
                    'n' -> when (p0(0)) {
                        5 -> reply("\u001B[0n")
                        // CPR: cursor position, relative to the scroll region in origin mode.
                        6 -> reply("\u001B[${cursorY + 1 - if (originMode) top else 0};${cursorX + 1}R")
                    }
                    'c' -> reply("\u001B[?62;22c")
                    'm' -> sgr()
                }
            }
        }
    }

    // Replies are encoded as ASCII and handed to the sink while append still holds the monitor.
    private fun reply(text: String) = reply.invoke(text.toByteArray(Charsets.US_ASCII))

    // In origin mode y is an offset from the top margin and cannot leave the region; example: top
    // 5, bottom 20, y 30 clamps to row 20.
    private fun moveTo(x: Int, y: Int) {
        pendingWrap = false
        cursorX = x.coerceIn(0, columns - 1)
        cursorY = if (originMode) (y + top).coerceIn(top, bottom) else y.coerceIn(0, rows - 1)
    }

    // Modes: 0 cursor to end, 1 start through the cursor cell, 2 whole screen, 3 history only; the
    // cursor never moves and only mode 2 resets wrapped flags.
    private fun eraseDisplay(mode: Int) {
        val blank = blankStyle()
        when (mode) {
            0 -> { screen[cursorY].clear(cursorX, columns, blank)
                   for (y in cursorY + 1 until rows) screen[y].clear(0, columns, blank) }
            1 -> { for (y in 0 until cursorY) screen[y].clear(0, columns, blank)
                   screen[cursorY].clear(0, cursorX + 1, blank) }
            2 -> for (y in 0 until rows) {
                     screen[y].clear(0, columns, blank)
                     screen[y].wrapped = false
                 }
            3 -> scrollback.clear()
        }
    }

    // Same inclusive convention as eraseDisplay: mode 1 clears the cursor cell too; other modes do
    // nothing.
    private fun eraseLine(mode: Int) {
        val blank = blankStyle()
        val row = screen[cursorY]
        when (mode) {
            0 -> row.clear(cursorX, columns, blank)
            1 -> row.clear(0, cursorX + 1, blank)
            2 -> row.clear(0, columns, blank)
        }
    }

    // n is capped at the cells from cursor to right edge, so the copy length never goes negative.
    // Example: 80 columns, cursor 78, n 5 gives n 2, a copy of 0 cells and cells 78..79 blanked.
    private fun insertChars(n0: Int) {
        val row = screen[cursorY]
        val n = n0.coerceAtMost(columns - cursorX)
        System.arraycopy(row.cp, cursorX, row.cp, cursorX + n, columns - cursorX - n)
        System.arraycopy(row.st, cursorX, row.st, cursorX + n, columns - cursorX - n)
        row.clear(cursorX, cursorX + n, blankStyle())
    }

    // Mirror of insertChars: cells right of the gap slide left by n and n blank cells fill in at
    // the right edge.
    private fun deleteChars(n0: Int) {
        val row = screen[cursorY]
        val n = n0.coerceAtMost(columns - cursorX)
        System.arraycopy(row.cp, cursorX + n, row.cp, cursorX, columns - cursorX - n)
        System.arraycopy(row.st, cursorX + n, row.st, cursorX, columns - cursorX - n)
        row.clear(columns - n, columns, blankStyle())
    }

    // Only the first parameter is applied: IRM (4) and LNM (20); other modes are ignored.
    private fun ansiMode(m: Int, on: Boolean) {
        when (m) {
            4 -> insertMode = on
            20 -> newLineMode = on
        }
    }

    private fun decMode(m: Int, on: Boolean) {
        when (m) {
            1 -> applicationCursorKeys = on
            // Toggling origin mode homes the cursor, which lands on the top margin when turning it
            // on.
            6 -> { originMode = on; moveTo(0, 0) }
            7 -> autoWrap = on
            25 -> cursorVisible = on
            // Saving before entering and restoring after leaving means both calls use the main
            // screen's slot.
            1049 -> if (on) { saveCursor(); switchScreen(true, clear = true) }
                    else { switchScreen(false, clear = false); restoreCursor() }
            // 1047 clears the alternate screen on entry; 47 swaps without clearing.
            1047 -> switchScreen(on, clear = true)
            1048 -> if (on) saveCursor() else restoreCursor()
            47 -> switchScreen(on, clear = false)
            2004 -> bracketedPaste = on
        }
    }

    // Each screen has its own save slot, chosen by whichever screen is active at save or restore
    // time.
    private var savedMain: Saved? = null
    private var savedAlt: Saved? = null

    // Alternate rows are cleared to the plain style rather than blankStyle; asking for the screen
    // already shown does nothing, so a repeated enter does not clear again.
    private fun switchScreen(toAlt: Boolean, clear: Boolean) {
        if (toAlt && screen !== alt) {
            screen = alt
            if (clear) for (row in screen) { row.clear(0, columns, Style.NORMAL); row.wrapped = false }
        } else if (!toAlt && screen === alt) {
            screen = main
        }
    }

    // --- SGR: attributes, 16/256-color and truecolor ---------------------------

    private fun sgr() {
        // A bare CSI m resets everything; an explicit 0 also resets and later codes still apply,
        // so 0;1;31 gives bold with palette color 1 on the default background.
        if (paramCount == 0) { style = Style.NORMAL; return }
        // Starts from the current style, so parts no code touches stay unchanged; unknown codes
        // are skipped.
        var fg = Style.fg(style); var bg = Style.bg(style); var attrs = Style.attrs(style)
        var i = 0
        while (i < paramCount) {
            when (val code = params[i]) {
                0 -> { fg = Style.COLOR_DEFAULT; bg = Style.COLOR_DEFAULT; attrs = 0L }
                1 -> attrs = attrs or Style.BOLD
                2 -> attrs = attrs or Style.DIM
                3 -> attrs = attrs or Style.ITALIC
                4 -> attrs = attrs or Style.UNDERLINE
                5, 6 -> attrs = attrs or Style.BLINK
                7 -> attrs = attrs or Style.INVERSE
                8 -> attrs = attrs or Style.HIDDEN
                9 -> attrs = attrs or Style.STRIKE
                // 21 and 22 both clear bold and dim together.
                21, 22 -> attrs = attrs and (Style.BOLD or Style.DIM).inv()
                23 -> attrs = attrs and Style.ITALIC.inv()
                24 -> attrs = attrs and Style.UNDERLINE.inv()
                25 -> attrs = attrs and Style.BLINK.inv()
                27 -> attrs = attrs and Style.INVERSE.inv()
                28 -> attrs = attrs and Style.HIDDEN.inv()
                29 -> attrs = attrs and Style.STRIKE.inv()
                in 30..37 -> fg = code - 30
                39 -> fg = Style.COLOR_DEFAULT
                in 40..47 -> bg = code - 40
                49 -> bg = Style.COLOR_DEFAULT
                in 90..97 -> fg = code - 90 + 8
                in 100..107 -> bg = code - 100 + 8
                38, 48 -> {
                    // Extended color: 38/48;5;N (palette) or 38/48;2;R;G;B (truecolor).
                    // Incomplete forms leave the color unchanged.
                    var resolved = -1
                    val end = when {
                        // Example: 38;5;196 sets fg to palette index 196 and skips two parameters;
                        // 48;2;10;20;30 packs the three values through Style.rgb and skips four.
                        i + 1 < paramCount && params[i + 1] == 5 && i + 2 < paramCount -> {
                            resolved = params[i + 2].coerceIn(0, 255)
                            i + 2
                        }
                        i + 1 < paramCount && params[i + 1] == 2 && i + 4 < paramCount -> {
                            resolved = Style.rgb(params[i + 2], params[i + 3], params[i + 4])
                            i + 4
                        }
                        else -> i
                    }
                    // resolved stays -1 when the form is incomplete, so no color is changed.
                    if (resolved >= 0) {
                        if (code == 38) fg = resolved else bg = resolved
                    }
                    // Points i at the last parameter used; the loop's i++ steps past it.
                    i = end
                }
            }
            i++
        }
        style = Style.encode(fg, bg, attrs)
    }

    private fun oscDone() {
        // OSC 0 / OSC 2 set the window title; every other OSC is ignored.
        val s = osc.toString()
        val semi = s.indexOf(';')
        // The prefix must be exactly 0 or 2 before the first semicolon: 2;build log sets the title
        // to build log, while 1;x and ;x are ignored.
        if (semi > 0 && (s.substring(0, semi) == "0" || s.substring(0, semi) == "2")) {
            title = s.substring(semi + 1).take(256)
            onTitle?.invoke(title)
        }
    }

    // Set when a printable filled the last column; cleared by CR, LF, tab, cursor moves and most
    // CSI finals.
    private var pendingWrap = false   // autowrap LCF: next printable char wraps first

    // Captures position, style, origin mode, both charset designations, the locked side and the
    // pending wrap into the active screen's slot.
    private fun saveCursor() {
        val saved = Saved(cursorX, cursorY, style, originMode, g0Graphics, g1Graphics, useG1, pendingWrap)
        if (screen === alt) savedAlt = saved else savedMain = saved
    }

    // With no prior save the cursor goes home with default style and charsets; coordinates are
    // clamped because the screen may have shrunk since the save.
    private fun restoreCursor() {
        val saved = (if (screen === alt) savedAlt else savedMain)
            ?: Saved(0, 0, Style.NORMAL, false, false, false, false, false)
        cursorX = saved.x.coerceIn(0, columns - 1)
        cursorY = saved.y.coerceIn(0, rows - 1)
        style = saved.style
        originMode = saved.origin
        g0Graphics = saved.g0
        g1Graphics = saved.g1
        useG1 = saved.useG1
        pendingWrap = saved.wrap
    }

    private data class Saved(
        val x: Int,
        val y: Int,
        val style: Long,
        val origin: Boolean,
        val g0: Boolean,
        val g1: Boolean,
        val useG1: Boolean,
        val wrap: Boolean
    )

    // Resets modes, margins, style and charsets, but leaves screen contents, cursor position, tab
    // stops, keypad mode, bracketed paste and LNM alone.
    private fun softReset() {
        cursorVisible = true
        applicationCursorKeys = false
        insertMode = false
        originMode = false
        autoWrap = true
        top = 0
        bottom = rows - 1
        style = Style.NORMAL
        g0Graphics = false
        g1Graphics = false
        useG1 = false
    }

    @Synchronized
    fun reset() {
        softReset()
        screen = main
        for (row in main) {
            row.clear(0, columns, Style.NORMAL)
            row.wrapped = false
        }
        for (row in alt) row.clear(0, columns, Style.NORMAL)
        scrollback.clear()
        cursorX = 0
        cursorY = 0
        pendingWrap = false
        bracketedPaste = false
        applicationKeypad = false
        newLineMode = false
        title = ""
        tabStops = BooleanArray(columns) { it % 8 == 0 }
        generation++
    }

    // Scroll region, inclusive at both ends; resize and softReset restore the full screen.
    private var top = 0
    private var bottom = rows - 1
    // Oldest line at the front, so deque index 0 is row(-scrollbackSize).
    private val scrollback = ArrayDeque<TermRow>()
    // Two fixed buffers; screen points at one of them, and identity checks (===) decide which is
    // active.
    private var main = Array(rows) { TermRow(columns) }
    private var alt = Array(rows) { TermRow(columns) }
    private var screen = main

    // --- Resize: comes from the view layer, can't tear with the stream ---

    @Synchronized
    fun resize(newCols: Int, newRows: Int) {
        // Sizes below 1 and an unchanged geometry are ignored without bumping generation.
        if (newCols < 1 || newRows < 1 || (newCols == columns && newRows == rows)) return
        // Resize EVERY buffer, not just the active one. A stale row would keep its old width and
        // overlap the next row when the user switches back to the main screen.
        val showingAlt = screen === alt
        // Main is resized around its own cursor row: the live cursor when main is shown, otherwise
        // the saved main row or 0.
        val (keptMain, mainCursor) = resizeBuf(newRows, newCols, main, true, if (showingAlt) savedMain?.y ?: 0 else cursorY)
        // The alternate buffer never feeds or takes from history.
        val (keptAlt, altCursor) = resizeBuf(newRows, newCols, alt, false, if (showingAlt) cursorY else 0)
        main = keptMain; alt = keptAlt
        screen = if (showingAlt) alt else main
        // Scrollback rows are resized to the new width so all rows share one width.
        repeat(scrollback.size) { if (scrollback[it].cols != newCols) scrollback[it] = scrollback[it].resized(newCols) }
        columns = newCols; rows = newRows
        cursorY = (if (showingAlt) altCursor else mainCursor).coerceIn(0, newRows - 1)
        cursorX = cursorX.coerceIn(0, columns - 1)
        // The saved main row follows the rows that moved while alt was shown; the alternate save
        // slot is left as is.
        savedMain = savedMain?.copy(
            y = if (showingAlt) mainCursor.coerceIn(0, rows - 1) else savedMain!!.y.coerceIn(0, rows - 1)
        )
        // Margins, pending wrap and tab stops go back to defaults after every resize.
        top = 0
        bottom = rows - 1
        pendingWrap = false
        tabStops = BooleanArray(columns) { it % 8 == 0 }
        generation++
    }

    /** Rebuilds rows for a new geometry. Main-screen rows can move into history; alt-screen rows
     * never go into scrollback. Returns the rows and the adjusted cursor line. */
    private fun resizeBuf(
        targetRows: Int,
        newCols: Int,
        source: Array<TermRow>,
        toScrollback: Boolean,
        cursorLine: Int
    ): Pair<Array<TermRow>, Int> {
        val out = source.map { it.resized(newCols) }.toMutableList()
        var cursor = cursorLine
        // Shrinking drops rows from the top while the cursor would fall off the bottom.
        while (out.size > targetRows && cursor >= targetRows) {
            // Example: 24 rows with the cursor on 23 shrunk to 20 evicts four top rows into
            // history and leaves the cursor on 19.
            val evicted = out.removeAt(0)
            cursor--
            if (toScrollback) {
                scrollback.addLast(evicted)
                while (scrollback.size > scrollbackMax) scrollback.removeFirst()
            }
        }
        // When the cursor sits high, excess rows are cut from the bottom instead and are lost.
        while (out.size > targetRows) out.removeAt(out.lastIndex)
        // Growing pulls recent history back before opening blank lines.
        while (out.size < targetRows) {
            // Example: growing 20 rows to 24 with 10 history lines prepends the 4 newest and moves
            // the cursor down by 4; with no history, blank rows are appended below.
            if (toScrollback && scrollback.isNotEmpty() && out.size < targetRows) {
                out.add(0, scrollback.removeLast().resized(newCols))
                cursor++
            } else out.add(TermRow(newCols))
        }
        return out.toTypedArray() to cursor
    }

    @Synchronized
    fun textBetween(r1: Int, c1: Int, r2: Int, c2: Int): String {
        // Endpoints are put in reading order first, so a selection dragged upward gives the same
        // text.
        val (a, ac, b, bc) = if (r1 < r2 || r1 == r2 && c1 <= c2)
            listOf(r1, c1, r2, c2) else listOf(r2, c2, r1, c1)
        return buildString {
            for (row in a..b) {
                // Rows outside history and screen are skipped.
                if (row < -scrollback.size || row >= rows) continue
                val line = this@TerminalEmulator.row(row)
                // Start and end columns are inclusive and clamped to the row width; rows in
                // between are taken whole.
                val first = if (row == a) ac.coerceIn(0, line.cols - 1) else 0
                val last = if (row == b) bc.coerceIn(0, line.cols - 1) else line.cols - 1
                val text = buildString { for (x in first..last) {
                    val c = line.cp[x]
                    // Spacer cells behind wide glyphs are skipped and empty cells (0) read as
                    // spaces.
                    if (c != WIDE_TAIL) appendCodePoint(if (c == 0) ' '.code else c)
                } }
                // A row continued by autowrap keeps trailing spaces and gets no newline, so a
                // wrapped logical line comes back unbroken; other rows are right-trimmed and end
                // with a newline unless last.
                append(if (line.wrapped) text else text.trimEnd())
                if (row != b && !line.wrapped) append('\n')
            }
        }
    }
    companion object {
        private const val ESC = 0x1B

        /** Spacer-cell marker stored in the codepoint array behind a wide glyph's left half. */
        const val WIDE_TAIL = -1

        /** DEC special graphics: ASCII 0x5F-0x7E -> box-drawing and glyph symbols. */
        private val DEC_GRAPHICS = mapOf(
            0x60 to 0x25C6, 0x61 to 0x2592, 0x66 to 0x00B0, 0x67 to 0x00B1,
            0x6A to 0x2518, 0x6B to 0x2510,
            0x6C to 0x250C, 0x6D to 0x2514, 0x6E to 0x253C, 0x6F to 0x23BA,
            0x70 to 0x23BB, 0x71 to 0x2500, 0x72 to 0x23BC, 0x73 to 0x23BD,
            0x74 to 0x251C, 0x75 to 0x2524, 0x76 to 0x2534, 0x77 to 0x252C,
            0x78 to 0x2502, 0x79 to 0x2264, 0x7A to 0x2265, 0x7B to 0x03C0,
            0x7C to 0x2260, 0x7D to 0x00A3, 0x7E to 0x00B7
        )

        /**
         * Emitted by decodeByte for each malformed or out-of-range UTF-8 sequence.
         */
        private const val ReplacementChar = 0xFFFD
    }
}
