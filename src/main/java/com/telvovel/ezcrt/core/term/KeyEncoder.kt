package com.telvovel.ezcrt.core.term

/**
 * Translates "the user pressed a key" into the byte sequence an xterm-compatible
 * terminal sends, including the xterm modifier-parameter scheme.
 *
 * In [key], `appCursor` is DECCKM (ESC[?1h/l) and ctrl/alt/shift add the xterm
 * modifier parameter to cursor, editing and function keys. [text] handles
 * printable input: Ctrl maps a single character to its C0 control code and Alt
 * prefixes the result with ESC.
 */
object KeyEncoder {

    private const val ESC = "\u001b"

    fun key(k: TermKey, appCursor: Boolean, ctrl: Boolean = false, alt: Boolean = false, shift: Boolean = false): ByteArray {
        // Bits: shift 1, alt 2, ctrl 4, plus 1. For example, Ctrl+Shift gives 1+1+4 = 6, so
        // Ctrl+Shift+Up sends ESC[1;6A.
        val mod = 1 + (if (shift) 1 else 0) + (if (alt) 2 else 0) + (if (ctrl) 4 else 0)
        // xterm modifier parameter applies iff mod > 1.
        fun cur(final: Char): String =
            if (mod > 1) "$ESC[1;$mod$final" else if (appCursor) "${ESC}O$final" else "$ESC[$final"
        // With Alt, PAGE_UP (n = 5) sends ESC[5;3~. Without modifiers it sends ESC[5~.
        fun tilde(n: Int): String = if (mod > 1) "$ESC[$n;${mod}~" else "$ESC[$n~"

        val s = when (k) {
            TermKey.ENTER -> "\r"
            // Shift+Tab always sends back-tab (CSI Z), whatever other modifiers are held.
            TermKey.TAB -> if (shift) "${ESC}[Z" else "\t"
            // Ctrl+Backspace sends BS (0x08). Plain Backspace sends DEL (0x7F).
            TermKey.BACKSPACE -> if (ctrl) "\b" else "\u007F"
            TermKey.ESC -> ESC
            TermKey.UP -> cur('A')
            TermKey.DOWN -> cur('B')
            TermKey.RIGHT -> cur('C')
            TermKey.LEFT -> cur('D')
            TermKey.HOME -> cur('H')
            TermKey.END -> cur('F')
            TermKey.PAGE_UP -> tilde(5)
            TermKey.PAGE_DOWN -> tilde(6)
            TermKey.INSERT -> tilde(2)
            TermKey.DELETE -> tilde(3)
            // F1–F4 send SS3 (ESC O) when unmodified, whatever appCursor is.
            TermKey.F1 -> if (mod > 1) "$ESC[1;${mod}P" else "${ESC}OP"
            TermKey.F2 -> if (mod > 1) "$ESC[1;${mod}Q" else "${ESC}OQ"
            TermKey.F3 -> if (mod > 1) "$ESC[1;${mod}R" else "${ESC}OR"
            TermKey.F4 -> if (mod > 1) "$ESC[1;${mod}S" else "${ESC}OS"
            TermKey.F5 -> tilde(15); TermKey.F6 -> tilde(17); TermKey.F7 -> tilde(18); TermKey.F8 -> tilde(19)
            TermKey.F9 -> tilde(20); TermKey.F10 -> tilde(21); TermKey.F11 -> tilde(23); TermKey.F12 -> tilde(24)
        }
        // Alt ESC-prefixes only the keys that are sent as single control bytes;
        // the others carry Alt in the modifier parameter.
        val prefix = if (alt && (k == TermKey.ESC || k == TermKey.TAB || k == TermKey.ENTER || k == TermKey.BACKSPACE)) ESC else ""
        // Every sequence built here is 7-bit, so US_ASCII encodes it losslessly.
        return (prefix + s).toByteArray(Charsets.US_ASCII)
    }

    /**
     * Printable text as UTF-8. With [ctrl], a single character is mapped to its
     * C0 control code; with [alt], the result is prefixed with ESC.
     */
    fun text(text: String, ctrl: Boolean = false, alt: Boolean = false): ByteArray {
        if (text.isEmpty()) return ByteArray(0)
        var t = text
        // Only text that is one code point is mapped. Longer text, or one unmapped character,
        // passes through unchanged.
        if (ctrl && t.codePointCount(0, t.length) == 1) {
            val c = t[0]
            // For example, 'c' maps to 0x03, 'C' also to 0x03, and '[' to 0x1B (ESC).
            val code = when (c) {
                in 'a'..'z' -> c.code - 0x60
                in 'A'..'Z' -> c.code - 0x40
                ' ', '@', '2' -> 0x00
                '[', '3' -> 0x1B
                '\\', '4' -> 0x1C
                ']', '5' -> 0x1D
                '^', '6' -> 0x1E
                '_', '-', '7', '/' -> 0x1F
                '?', '8' -> 0x7F
                else -> -1
            }
            // A code of -1 leaves t as typed. An Alt prefix still applies.
            if (code >= 0) t = code.toChar().toString()
        }
        // a lone "\n" is sent as CR
        if (t == "\n") t = "\r"
        val body = t.toByteArray(Charsets.UTF_8)
        return if (alt) ByteArray(1) { 0x1B } + body else body
    }

    /**
     * Paste text, honouring bracketed-paste mode. Line endings become CR and
     * embedded end-of-paste markers are removed.
     */
    fun paste(text: String, bracketed: Boolean): ByteArray {
        // CRLF is collapsed first so it becomes one CR, not two. Stripping ESC[201~ until none is
        // left keeps pasted content from ending bracketed paste early.
        var t = text.replace("\r\n", "\r").replace('\n', '\r')
        while ("\u001B[201~" in t) t = t.replace("\u001B[201~", "")
        val out = if (bracketed) "${ESC}[200~" + t + "${ESC}[201~" else t
        return out.toByteArray(Charsets.UTF_8)
    }
}
