package com.telvovel.ezcrt.core.term

/**
 * One logical row of the terminal: a flat [IntArray] of code points plus a
 * parallel [LongArray] of packed styles. `-1` fills the trailing cell of a
 * double-width glyph; `0` is an empty cell.
 *
 * [wrapped] = this row soft-wrapped onto the next.
 */
class TermRow(cols: Int) {
    var cp = IntArray(cols)
    var st = LongArray(cols) { Style.NORMAL }
    var wrapped = false

    val cols get() = cp.size

    fun clear(from: Int, to: Int, style: Long) {
        // Bounds are clamped to the row. If to ≤ from, nothing is cleared.
        val f = from.coerceAtLeast(0); val t = to.coerceAtMost(cp.size)
        for (i in f until t) { cp[i] = 0; st[i] = style }
    }

    /**
     * Returns a new row. Shrinking drops the rightmost cells, and growing pads with empty NORMAL
     * cells.
     */
    fun resized(newCols: Int): TermRow {
        val r = TermRow(newCols)
        val n = minOf(newCols, cp.size)
        cp.copyInto(r.cp, 0, 0, n)
        st.copyInto(r.st, 0, 0, n)
        r.wrapped = wrapped
        return r
    }

    /** Visible text content (space for empty cells), trailing blanks trimmed. */
    fun text(): String {
        val sb = StringBuilder()
        for (c in cp) when (c) {
            0 -> sb.append(' ')
            TerminalEmulator.WIDE_TAIL -> { /* skip continuation */ }
            else -> sb.appendCodePoint(c)
        }
        // Empty cells became spaces above, so trailing empty cells are trimmed too.
        return sb.toString().trimEnd()
    }
}
