package com.telvovel.ezcrt.data

import com.telvovel.ezcrt.core.serial.SerialConfig

/** The app's settings; [Store] keeps them in SharedPreferences. */
data class AppSettings(
    /** A [com.telvovel.ezcrt.core.term.TermTheme] id. */
    val themeId: String = "ez_dark",
    val fontSp: Float = 13f,
    val lockEnabled: Boolean = false,
    val secureScreen: Boolean = false,
    val keepScreenOn: Boolean = false,
    val splitPanes: Boolean = true,
    val scrollback: Int = 2000,
    /** The last serial config connected with. */
    val serial: SerialConfig = SerialConfig(),
)
