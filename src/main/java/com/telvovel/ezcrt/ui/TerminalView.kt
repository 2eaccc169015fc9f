/*
 * Draws a terminal session's emulator grid onto a canvas and turns touch, hardware keys and
 * soft-keyboard input into bytes written to that session. Output goes through send(), which also
 * snaps the viewport back to the live bottom. The session reports changes through a stored
 * listener that schedules a redraw. The font size sets cellW and cellH in updateMetrics, and those
 * cell sizes drive both the columns and rows pushed to the session and the pixel-to-cell mapping
 * used for selection. Gesture handlers, input and drawGrid share scrollOffset and selection, and
 * drawGrid reads the emulator while holding its monitor.
 */
package com.telvovel.ezcrt.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.text.InputType
import android.util.TypedValue
import android.view.GestureDetector
import android.view.HapticFeedbackConstants
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.inputmethod.BaseInputConnection
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputMethodManager

import com.telvovel.ezcrt.core.session.TermSession
import com.telvovel.ezcrt.core.term.KeyEncoder
import com.telvovel.ezcrt.core.term.Style
import com.telvovel.ezcrt.core.term.TermKey
import com.telvovel.ezcrt.core.term.TerminalEmulator
import com.telvovel.ezcrt.core.term.TermTheme

import kotlin.math.abs
import kotlin.math.ceil

/**
 * Custom View that renders a [TermSession] into a character grid.
 *
 * The view also owns the terminal input model (software keyboard via an
 * InputConnection as well as hardware keys), scrollback viewing, selection,
 * pinch-to-zoom and resize-to-fit of the session.
 */
class TerminalView(context: Context, val modifiers: Modifiers) : View(context) {

    /**
     * The setter moves the listener from the old session to the new one, so only the shown session
     * triggers redraws. It resets scrollback and selection because both are in the old grid's
     * coordinates, then pushes the current view size to the new session. Assigning the same
     * instance does nothing.
     */
    var session: TermSession? = null
        set(value) {
            if (field === value) return
            field?.removeListener(listener)
            field = value
            value?.addListener(listener)
            scrollOffset = 0
            selection = null
            resizeSession()
            invalidate()
        }

    var theme: TermTheme = TermTheme.EZ_DARK
        set(v) { field = v; invalidate() }

    /**
     * Values are clamped to 8..32, so 40 becomes 32. Metrics are recomputed before resizing
     * because resizeSession divides by the new cellW and cellH.
     */
    var fontSp: Float = 13f
        set(v) { field = v.coerceIn(8f, 32f); updateMetrics(); resizeSession(); invalidate() }

    /** When false, the cursor is drawn as an outline instead of a filled block. */
    var focusedPane: Boolean = true
        set(v) { field = v; invalidate() }

    /** Invoked on a single tap, before the soft keyboard is shown. */
    var onFocusTap: (() -> Unit)? = null
    /**
     * Called only from the pinch handler, with the clamped size after it changed.
     */
    var onFontChange: ((Float) -> Unit)? = null
    /**
     * Receives true when a long press starts a selection and false when clearSelection runs.
     */
    var onSelection: ((Boolean) -> Unit)? = null

    /**
     * Kept as a field so the identical reference can be passed to removeListener when the session
     * changes.
     */
    private val listener: (TermSession) -> Unit = { postInvalidateOnAnimation() }

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { typeface = Typeface.MONOSPACE }
    private val bgPaint = Paint()
    /**
     * Cell width and height in pixels, and the baseline offset from a cell's top; all are set by
     * updateMetrics.
     */
    private var cellW = 1f
    private var cellH = 1f
    private var ascent = 0f

    // Viewport: 0 == live bottom. Positive == scrolled up by N lines.
    private var scrollOffset = 0
    /**
     * Pixel scroll distance not yet turned into whole lines, carried across onScroll calls.
     */
    private var scrollAccum = 0f

    // Selection in absolute grid coords (row can be negative into scrollback).
    private var selection: IntArray? = null

    private val gestures: GestureDetector
    private val scale: ScaleGestureDetector

    init {
        isFocusable = true
        isFocusableInTouchMode = true
        updateMetrics()

        gestures = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
            override fun onDown(e: MotionEvent) = true

            // While a selection exists, a tap only clears it and does not show the keyboard.
            override fun onSingleTapUp(e: MotionEvent): Boolean {
                if (selection != null) { clearSelection(); return true }
                onFocusTap?.invoke()
                showKeyboard()
                return true
            }

            // Scrolling is ignored during selection or a pinch. dy is positive when the finger
            // moves up, so a downward drag makes scrollAccum negative.
            override fun onScroll(e1: MotionEvent?, e2: MotionEvent, dx: Float, dy: Float): Boolean {
                if (selection != null || scale.isInProgress) return true
                val s = session?.emulator ?: return true
                if (s.altScreenActive) {
                    // Scroll on the alt screen means arrow keys (less/vim/man).
                    scrollAccum += dy
                    // On the alt screen each full cell height of drag sends one arrow key. With
                    // cellH 20, a total dy of -45 sends UP twice and leaves -5 in scrollAccum.
                    while (abs(scrollAccum) >= cellH) {
                        val up = scrollAccum < 0
                        session?.write(KeyEncoder.key(if (up) TermKey.UP else TermKey.DOWN,
                            s.applicationCursorKeys))
                        scrollAccum += if (up) cellH else -cellH
                    }
                } else {
                    scrollAccum += dy
                    // Truncation toward zero keeps the remainder. An accumulated -45 with cellH 20
                    // gives lines -2, leaving -5 and raising scrollOffset by 2 into history,
                    // capped at the scrollback size.
                    val lines = (scrollAccum / cellH).toInt()
                    if (lines != 0) {
                        scrollAccum -= lines * cellH
                        scrollOffset = (scrollOffset - lines).coerceIn(0, s.scrollbackSize)
                        invalidate()
                    }
                }
                return true
            }

            // The selection starts as one cell, with anchor and end equal; dragging in
            // onTouchEvent then moves only the end.
            override fun onLongPress(e: MotionEvent) {
                val cell = cellAt(e)
                selection = intArrayOf(cell[0], cell[1], cell[0], cell[1])
                onSelection?.invoke(true)
                performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
                invalidate()
            }
        })

        scale = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
            override fun onScale(d: ScaleGestureDetector): Boolean {
                // scaleFactor multiplies the current size. Changes of 0.25 sp or less are dropped,
                // so tiny pinches do not resize the session through the fontSp setter.
                val newSp = (fontSp * d.scaleFactor).coerceIn(8f, 32f)
                if (abs(newSp - fontSp) > 0.25f) {
                    fontSp = newSp
                    onFontChange?.invoke(fontSp)
                }
                return true
            }
        })
    }

    /**
     * Converts sp to pixels and takes the width of "M" as the monospace cell width. The height is
     * rounded up to whole pixels, and ascent is stored positive so a cell's top plus ascent gives
     * the text baseline.
     */
    private fun updateMetrics() {
        val px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, fontSp, resources.displayMetrics)
        paint.textSize = px
        cellW = paint.measureText("M")
        val fm = paint.fontMetrics
        cellH = ceil(fm.descent - fm.ascent)
        ascent = -fm.ascent
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        resizeSession()
    }

    /**
     * Skipped before layout, when the size is zero. Columns and rows are floored, with a minimum
     * of 10 by 4; for example a 1080 px width with cellW 16.2 gives 66 columns.
     */
    private fun resizeSession() {
        val s = session ?: return
        if (width == 0 || height == 0) return
        s.resize(maxOf(10, (width / cellW).toInt()), maxOf(4, (height / cellH).toInt()))
    }

    /**
     * The whole view is painted in the theme background first, so drawGrid only fills cells whose
     * colour differs from it.
     */
    override fun onDraw(canvas: Canvas) {
        // Entire view shares one background
        bgPaint.color = theme.bg
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), bgPaint)

        canvas.save()
        canvas.clipRect(0, 0, width, height)
        try {
            drawGrid(canvas)
        } finally {
            canvas.restore()
        }
    }

    /**
     * scrollOffset is clamped again here because the scrollback may have shrunk since it was set.
     */
    private fun drawGrid(canvas: Canvas) {
        val emu = session?.emulator ?: return
        synchronized(emu) {
            val rows = emu.rows
            val cols = emu.columns
            scrollOffset = scrollOffset.coerceIn(0, emu.scrollbackSize)
            val top = -scrollOffset // absolute row for grid row 0

            // Normalise selection so start <= end.
            val sel = selection?.let { normalize(it) }

            for (y in 0 until rows) {
                // Grid row y shows absolute row y - scrollOffset. With an offset of 3, row 0 shows
                // absolute row -3, which is in scrollback.
                val absRow = y + top
                // Rows older than the available scrollback are left as plain background.
                if (absRow < -emu.scrollbackSize) continue
                val row = emu.row(absRow)
                val py = y * cellH

                var x = 0
                // Bounded by both the emulator width and the row's own length, in case they
                // differ.
                while (x < cols && x < row.cols) {
                    val cp = row.cp[x]
                    val st = row.st[x]
                    // A code point of -1 in the next cell marks a double-width character.
                    val wide = x + 1 < row.cols && row.cp[x + 1] == TerminalEmulator.WIDE_TAIL
                    var fg = theme.resolve(Style.fg(st), true, Style.has(st, Style.BOLD))
                    var bg = theme.resolve(Style.bg(st), false)
                    var reverse = Style.has(st, Style.INVERSE)
                    // Selection flips the inverse state, so selected inverse text is drawn in
                    // normal colours.
                    if (sel != null && inSelection(sel, absRow, x)) reverse = !reverse

                    // Cursor on the live screen only.
                    val isCursor = scrollOffset == 0 && emu.cursorVisible && y == emu.cursorY && x == emu.cursorX
                    // Focused pane: block cursor drawn by inverting the cell.
                    if (isCursor && focusedPane) reverse = !reverse

                    // A normal cell swaps its colours and a reversed one does not. Either way fg
                    // ends up holding the fill colour.
                    if (!reverse) {
                        val tmp = bg
                        bg = fg
                        fg = tmp
                    }
                    // fg is now the cell fill, bg the text colour.
                    val span = if (wide) 2 else 1
                    // Fills equal to the theme background are skipped because onDraw already
                    // painted them.
                    if (fg != theme.bg) {
                        bgPaint.color = fg
                        canvas.drawRect(x * cellW, py, (x + span) * cellW, py + cellH, bgPaint)
                    }
                    // On an unfocused pane the cursor is a one-cell outline. The style goes back
                    // to FILL because bgPaint is reused for every fill.
                    if (isCursor && !focusedPane) {
                        bgPaint.color = theme.cursor
                        bgPaint.style = Paint.Style.STROKE
                        canvas.drawRect(x * cellW, py, (x + 1) * cellW, py + cellH, bgPaint)
                        bgPaint.style = Paint.Style.FILL
                    }
                    // Code points of 0, empty cells, and -1, wide tails, draw no glyph.
                    if (cp > 0 && !Style.has(st, Style.HIDDEN)) {
                        // Dim text keeps the RGB of the text colour and replaces its alpha with
                        // 0xA0.
                        paint.color = if (Style.has(st, Style.DIM)) (bg and 0x00FFFFFF or 0xA0000000.toInt()) else bg
                        paint.isFakeBoldText = Style.has(st, Style.BOLD)
                        paint.textSkewX = if (Style.has(st, Style.ITALIC)) -0.2f else 0f
                        paint.isUnderlineText = Style.has(st, Style.UNDERLINE)
                        paint.isStrikeThruText = Style.has(st, Style.STRIKE)
                        canvas.drawText(String(Character.toChars(cp)), x * cellW, ascent + py, paint)
                    }

                    // A wide character advances two cells, so its tail cell is never visited.
                    x += span
                }
            }

            // Text flags left over from the last drawn cell are reset so the indicator is drawn
            // plain.
            if (scrollOffset > 0) {
                // Scrolled: show a subtle indicator in the corner.
                paint.color = theme.cursor
                paint.isFakeBoldText = false
                paint.isUnderlineText = false
                paint.isStrikeThruText = false
                paint.textSkewX = 0f
                val label = "↑ $scrollOffset"
                canvas.drawText(label, width - paint.measureText(label) - cellW, ascent, paint)
            }
        }
    }

    /**
     * Orders the endpoints by row, then column. An already ordered array is returned as is;
     * otherwise a new array is built, so the stored selection keeps its anchor and drag order.
     */
    private fun normalize(s: IntArray): IntArray =
        if (s[0] < s[2] || (s[0] == s[2] && s[1] <= s[3])) s
        else intArrayOf(s[2], s[3], s[0], s[1])

    /**
     * Stream-style selection: middle rows are fully included, the first row from the start column
     * on, and the last row up to the end column.
     */
    private fun inSelection(s: IntArray, r: Int, c: Int): Boolean {
        if (r < s[0] || r > s[2]) return false
        if (r == s[0] && c < s[1]) return false
        if (r == s[2] && c > s[3]) return false
        return true
    }

    /**
     * Hands textBetween the endpoints as stored, anchor first then drag end, without normalizing
     * them.
     */
    fun selectedText(): String? {
        val emu = session?.emulator ?: return null
        val s = selection ?: return null
        return emu.textBetween(s[0], s[1], s[2], s[3])
    }

    fun clearSelection() {
        selection = null
        onSelection?.invoke(false)
        invalidate()
    }

    /**
     * Returns [absolute row, column]. Row 2 with scrollOffset 5 gives -3. The column is clamped at
     * 0, but the row is not clamped.
     */
    private fun cellAt(e: MotionEvent): IntArray {
        val x = (e.x / cellW).toInt()
        val y = (e.y / cellH).toInt() - scrollOffset
        return intArrayOf(y, x.coerceAtLeast(0))
    }

    /**
     * The scale detector sees every event first. During a selection, moves only update its end
     * cell, and the tap and scroll detector is skipped while a pinch is active.
     */
    override fun onTouchEvent(e: MotionEvent): Boolean {
        scale.onTouchEvent(e)
        // Selection mode: drag adjusts the end point
        if (selection != null && e.actionMasked == MotionEvent.ACTION_MOVE && !scale.isInProgress) {
            val c = cellAt(e); selection!![2] = c[0]; selection!![3] = c[1]
            invalidate(); return true
        }
        if (!scale.isInProgress) gestures.onTouchEvent(e)
        return true
    }

    /** Show the soft keyboard. */
    fun showKeyboard() {
        // Focus is requested first because the input method attaches to the focused view.
        requestFocus()
        context.getSystemService(InputMethodManager::class.java)
            ?.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT)
    }

    // ---- Input --------------------------------------------------------------

    fun send(bytes: ByteArray) {
        if (scrollOffset != 0) { scrollOffset = 0; invalidate() } // typing snaps to bottom
        session?.write(bytes)
    }

    fun sendText(text: String) {
        // Pending ctrl and alt come from modifiers.consume, which is called once per text sent.
        val (ctrl, alt) = modifiers.consume()
        send(KeyEncoder.text(text, ctrl, alt))
    }

    fun sendKey(k: TermKey) {
        val (ctrl, alt) = modifiers.consume()
        send(KeyEncoder.key(k, session?.emulator?.applicationCursorKeys == true, ctrl, alt))
    }

    /**
     * Wraps the text in bracketed-paste form only when the emulator has that mode on.
     */
    fun paste(text: String) = send(KeyEncoder.paste(text, session?.emulator?.bracketedPaste == true))

    /**
     * Lets the input method treat this view as a text editor.
     */
    override fun onCheckIsTextEditor() = true

    override fun onCreateInputConnection(outAttrs: EditorInfo): InputConnection {
        // Asks for plain text with no suggestions, no extract UI and no full-screen editor.
        outAttrs.inputType = InputType.TYPE_CLASS_TEXT or
                InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS or
                InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
        outAttrs.imeOptions = EditorInfo.IME_ACTION_NONE or
                EditorInfo.IME_FLAG_NO_EXTRACT_UI or
                EditorInfo.IME_FLAG_NO_FULLSCREEN

        // With fullEditor set to true, BaseInputConnection keeps an Editable buffer, which flush
        // drains.
        return object : BaseInputConnection(this, true) {
            // Committed text is forwarded to the session and the buffer cleared.
            override fun commitText(text: CharSequence, newCursorPosition: Int): Boolean {
                super.commitText(text, newCursorPosition)
                flush()
                return true
            }

            override fun finishComposingText(): Boolean {
                super.finishComposingText()
                flush()
                return true
            }

            override fun deleteSurroundingText(before: Int, after: Int): Boolean {
                // While composed text is in the buffer, the delete applies to the buffer.
                // Otherwise it becomes backspace keys sent to the terminal, at least one; before=3
                // sends three.
                if ((editable?.length ?: 0) > 0) return super.deleteSurroundingText(before, after)
                // Empty buffer => user deleted directly on the terminal contents.
                repeat(maxOf(1, before)) { sendKey(TermKey.BACKSPACE) }
                return true
            }

            override fun sendKeyEvent(event: KeyEvent): Boolean {
                // Only key-down events are handled; key-up events are accepted and dropped.
                if (event.action == KeyEvent.ACTION_DOWN) onKeyDown(event.keyCode, event)
                return true
            }

            /**
             * The buffer is cleared before sending so later commits do not resend earlier text.
             */
            private fun flush() {
                val ed = editable ?: return
                if (ed.isEmpty()) return
                val text = ed.toString()
                ed.clear()
                sendText(text)
            }
        }
    }

    /**
     * Ctrl and alt count as held if the hardware event or the modifier state reports them. Shift
     * comes only from the event.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        val ctrl = event.isCtrlPressed || modifiers.ctrl
        val alt = event.isAltPressed || modifiers.alt
        val shift = event.isShiftPressed
        // F1..F12 map by offset onto TermKey entries starting at F1, so KEYCODE_F3 becomes the
        // entry at F1.ordinal + 2. This needs TermKey to list F1 to F12 in order.
        val key = when (keyCode) {
            KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_NUMPAD_ENTER -> TermKey.ENTER
            KeyEvent.KEYCODE_DEL -> TermKey.BACKSPACE
            KeyEvent.KEYCODE_FORWARD_DEL -> TermKey.DELETE
            KeyEvent.KEYCODE_TAB -> TermKey.TAB
            KeyEvent.KEYCODE_ESCAPE -> TermKey.ESC
            KeyEvent.KEYCODE_DPAD_UP -> TermKey.UP
            KeyEvent.KEYCODE_DPAD_DOWN -> TermKey.DOWN
            KeyEvent.KEYCODE_DPAD_LEFT -> TermKey.LEFT
            KeyEvent.KEYCODE_DPAD_RIGHT -> TermKey.RIGHT
            KeyEvent.KEYCODE_MOVE_HOME -> TermKey.HOME
            KeyEvent.KEYCODE_MOVE_END -> TermKey.END
            KeyEvent.KEYCODE_PAGE_UP -> TermKey.PAGE_UP
            KeyEvent.KEYCODE_PAGE_DOWN -> TermKey.PAGE_DOWN
            KeyEvent.KEYCODE_INSERT -> TermKey.INSERT
            in KeyEvent.KEYCODE_F1..KeyEvent.KEYCODE_F12 ->
                TermKey.entries[TermKey.F1.ordinal + (keyCode - KeyEvent.KEYCODE_F1)]
            // Back is passed on so normal navigation still works.
            KeyEvent.KEYCODE_BACK -> return super.onKeyDown(keyCode, event)
            else -> null
        }
        if (key != null) {
            // Called to clear the pending modifiers, since ctrl and alt were already read above.
            modifiers.consume()
            send(KeyEncoder.key(key, session?.emulator?.applicationCursorKeys == true, ctrl, alt, shift))
            return true
        }
        // Printable character from hardware keyboard; a dead key (flagged negative) is not one.
        val ch = event.getUnicodeChar(event.metaState and (KeyEvent.META_CTRL_MASK or KeyEvent.META_ALT_MASK).inv())
        if (ch > 0) {
            modifiers.consume()
            send(KeyEncoder.text(String(Character.toChars(ch)), ctrl, alt))
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    /** The grid size (columns to rows) that fits a w by h pixel area. */
    fun gridFor(w: Int, h: Int): Pair<Int, Int> =
        ((w / cellW).toInt()) to ((h / cellH).toInt())
}
