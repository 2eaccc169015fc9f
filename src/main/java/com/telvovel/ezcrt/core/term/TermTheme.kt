/*
 * Turns the colour descriptors packed by Style into opaque ARGB values for drawing. A theme
 * supplies the default foreground and background plus the 16 base ANSI colours, while indices 16
 * to 255 come from the fixed xterm cube and grey ramp. The companion holds four preset themes, and
 * byId chooses one by id.
 */
package com.telvovel.ezcrt.core.term

/**
 * A terminal colour theme. [ansi] is the 16-colour ANSI palette (0–7 normal,
 * 8–15 bright); [fg], [bg] and [cursor] are opaque ARGB colours.
 */
data class TermTheme(
    val id: String,
    val name: String,
    val fg: Int,
    val bg: Int,
    val cursor: Int,
    val ansi: IntArray,
) {
    /** Resolve a colour descriptor (see [Style]) to an opaque ARGB int. */
    fun resolve(c: Int, isFg: Boolean, bold: Boolean = false): Int = when {
        // This must be checked first: 256 would otherwise fall through to xterm256 and come out as
        // a grey.
        c == Style.COLOR_DEFAULT -> if (isFg) fg else bg
        // The mask drops TRUECOLOR_FLAG (bit 24) and keeps the 24-bit RGB, and alpha is forced to
        // 0xFF.
        Style.isTrueColor(c) -> (c and 0xFFFFFF) or 0xFF000000.toInt()
        // Bold brightens only normal foreground colours; for example, bold red 1 reads ansi[9],
        // while backgrounds and indices 8 to 15 are left unchanged.
        c < 16 -> ansi[if (bold && isFg && c < 8) c + 8 else c]
        else -> xterm256(c)
    }

    companion object {
        /** xterm 256-colour palette → ARGB. 16-231 colour cube, 232-255 greys. */
        fun xterm256(i: Int): Int {
            if (i < 16) return 0 // the base 16 colours come from the theme's palette
            if (i < 232) {
                val n = i - 16
                // Base-6 digits of the cube offset; for example, i=196 gives n=180, so r=5, g=0,
                // b=0, which is pure red (255,0,0).
                val r = n / 36; val g = (n / 6) % 6; val b = n % 6
                val lv = intArrayOf(0, 95, 135, 175, 215, 255)
                return argb(lv[r], lv[g], lv[b])
            }
            // The 24 greys step by 10: 232 gives 8 and 255 gives 238.
            val v = 8 + (i - 232) * 10
            return argb(v, v, v)
        }
        fun argb(r: Int, g: Int, b: Int) =
            (0xFF shl 24) or (r shl 16) or (g shl 8) or b

        /**
         * ORs in alpha 0xFF so every palette entry is opaque.
         */
        private fun pal(vararg rgb: Int): IntArray =
            IntArray(rgb.size) { rgb[it] or (0xFF shl 24) }

        // 0 black 1 red 2 green 3 yellow 4 blue 5 magenta 6 cyan 7 white
        // 8-15 bright counterparts

        val EZ_DARK = TermTheme(
            "ez_dark", "EZ Dark",
            fg = 0xFFE6E6E6.toInt(), bg = 0xFF101418.toInt(), cursor = 0xFF2DD4BF.toInt(),
            ansi = pal(
                0x1E2228, 0xEF5350, 0x8BC34A, 0xFFCA28,
                0x42A5F5, 0xAB47BC, 0x26C6DA, 0xD0D0D0,
                0x5C6370, 0xFF7B7B, 0xB5E07A, 0xFFE082,
                0x82C4FF, 0xD48FE0, 0x80DEEA, 0xFFFFFF,
            ),
        )

        val LIGHT = TermTheme(
            "light", "Paper Light",
            fg = 0xFF1F2328.toInt(), bg = 0xFFFDFCF7.toInt(), cursor = 0xFF0F766E.toInt(),
            ansi = pal(
                0x1F2328, 0xC62828, 0x2E7D32, 0x8D6E00,
                0x1565C0, 0x6A1B9A, 0x00838F, 0x9E9E9E,
                0x616161, 0xE53935, 0x43A047, 0xB28704,
                0x1E88E5, 0x8E24AA, 0x0097A7, 0x424242,
            ),
        )

        val GREEN = TermTheme(
            "green", "Classic Green",
            fg = 0xFF33FF66.toInt(), bg = 0xFF000000.toInt(), cursor = 0xFF33FF66.toInt(),
            ansi = pal(
                0x000000, 0xCD3131, 0x33FF66, 0xE5E510,
                0x2472C8, 0xBC3FBC, 0x11A8CD, 0xBBBBBB,
                0x666666, 0xF14C4C, 0x66FF99, 0xF5F543,
                0x3B8EEA, 0xD670D6, 0x29B8DB, 0xFFFFFF,
            ),
        )

        val AMBER = TermTheme(
            "amber", "Amber",
            fg = 0xFFFFB000.toInt(), bg = 0xFF1A1200.toInt(), cursor = 0xFFFFB000.toInt(),
            ansi = pal(
                0x1A1200, 0xFF5F00, 0xFFB000, 0xFFD75F,
                0xD78700, 0xFF8700, 0xFFAF5F, 0xFFD7AF,
                0x5F4700, 0xFF8F40, 0xFFC840, 0xFFE38F,
                0xFFAF00, 0xFFA740, 0xFFC78F, 0xFFF0D0,
            ),
        )

        val ALL = listOf(EZ_DARK, LIGHT, GREEN, AMBER)
        /**
         * A null or unknown id falls back to EZ_DARK rather than null.
         */
        fun byId(id: String?) = ALL.firstOrNull { it.id == id } ?: EZ_DARK
    }
}
