package com.telvovel.ezcrt.core.term

/**
 * A [Long]-backed style: foreground colour in bits 0..24, background colour in
 * bits 25..49 and a bit-set of attribute flags from bit 50 up. Zero allocation
 * per cell, cheap to test and copy.
 *
 * Each colour is a 25-bit descriptor:
 *  - palette index `i` (0..255) → `i`
 *  - terminal default           → [COLOR_DEFAULT]
 *  - true colour                → `0xRRGGBB` OR'd with [TRUECOLOR_FLAG]
 */
typealias CellStyle = Long

object Style {
    // ---- attribute flags (above the two 25-bit colour slots) ----
    const val BOLD = 1L shl 50
    const val DIM = 1L shl 51
    const val ITALIC = 1L shl 52
    const val UNDERLINE = 1L shl 53
    const val BLINK = 1L shl 57
    const val INVERSE = 1L shl 54
    const val HIDDEN = 1L shl 55
    const val STRIKE = 1L shl 56

    /**
     * 25 bits keep TRUECOLOR_FLAG (bit 24) together with the 24-bit RGB payload.
     */
    private const val COLOR_MASK = 0x1FFFFFFL   // 25 bits: true-colour flag + 24-bit payload

    /** Sentinel: use the theme's default foreground/background. */
    const val COLOR_DEFAULT = 256 // palette index used as "default" marker

    /** Default foreground and background, no attributes. */
    val NORMAL: CellStyle = encode(COLOR_DEFAULT, COLOR_DEFAULT, 0L)

    /**
     * Colours are masked, so out-of-range values are truncated. attrs is OR'd unmasked and must
     * hold only flag bits from 50 up, or it corrupts the colour slots.
     */
    fun encode(fg: Int, bg: Int, attrs: Long): CellStyle =
        (fg.toLong() and COLOR_MASK) or
            ((bg.toLong() and COLOR_MASK) shl 25) or
            attrs

    fun fg(s: CellStyle): Int = (s and COLOR_MASK).toInt()
    fun bg(s: CellStyle): Int = ((s ushr 25) and COLOR_MASK).toInt()
    // everything above both colour slots (bits 0..49)
    fun attrs(s: CellStyle): Long = s and 0x3FFFFFFFFFFFFL.inv()

    fun has(s: CellStyle, flag: Long): Boolean = (s and flag) != 0L

    fun withFg(s: CellStyle, fg: Int): CellStyle = encode(fg, bg(s), attrs(s))
    fun withBg(s: CellStyle, bg: Int): CellStyle = encode(fg(s), bg, attrs(s))

    // Colour descriptor encoding:
    //   palette index i            -> i            (0..255)
    //   default                    -> COLOR_DEFAULT (256)
    //   true colour                -> TRUECOLOR_FLAG | 0xRRGGBB
    const val TRUECOLOR_FLAG = 1 shl 24
    /**
     * Each component is cut to 8 bits, so 300 becomes 44. For example, rgb(255, 0, 0) = 0x1FF0000.
     */
    fun rgb(r: Int, g: Int, b: Int): Int =
        TRUECOLOR_FLAG or ((r and 0xFF) shl 16) or ((g and 0xFF) shl 8) or (b and 0xFF)

    fun isTrueColor(c: Int): Boolean = (c and TRUECOLOR_FLAG) != 0
}
