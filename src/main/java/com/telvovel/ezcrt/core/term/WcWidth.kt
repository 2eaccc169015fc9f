package com.telvovel.ezcrt.core.term

/**
 * A small, dependency-free `wcwidth`. Covers CJK, Hangul, fullwidth forms and
 * the main emoji blocks; returns 0 for NUL, combining marks and zero-width
 * code points.
 */
object WcWidth {
    fun width(cp: Int): Int = when {
        cp == 0 -> 0
        // Everything below 0x300 except 0 has width 1. That includes C0 controls, DEL and negative
        // values such as the -1 continuation marker.
        cp < 0x300 -> 1
        // combining diacritical marks & combining marks for symbols
        cp in 0x300..0x36F || cp in 0x20D0..0x20FF -> 0
        cp in 0x200B..0x200F || cp == 0xFE0F -> 0 // zero-width / direction marks / VS16
        // East-Asian Wide / Fullwidth + emoji planes → width 2
        WIDE_RANGES.any { cp in it } -> 2
        else -> 1
    }

    /**
     * Scanned linearly by any(). Membership alone gives width 2, so the order of the ranges does
     * not matter.
     */
    private val WIDE_RANGES = arrayOf(
        0x1100..0x115F,      // Hangul Jamo
        0x2E80..0x303E,      // CJK Radicals .. CJK Symbols
        0x3041..0x33FF,      // Japanese Kana .. CJK Compat
        0x3400..0x4DBF,      // CJK Ext A
        0x4E00..0xA4CF,      // CJK Unified .. Yi
        0xAC00..0xD7A3,      // Hangul Syllables
        0xF900..0xFAFF,      // CJK Compat Ideographs
        0xFE30..0xFE4F,      // CJK Compat Forms
        0xFF00..0xFF60,      // Fullwidth Forms
        0xFFE0..0xFFE6,
        0x1F300..0x1F64F,    // Emoji
        0x1F680..0x1F6FF,
        0x1F900..0x1F9FF,
        0x20000..0x2FFFD,    // CJK Ext B-F
        0x30000..0x3FFFD,
    )
}
