/*
 * Sealed set of top-level destinations; Edit carries an optional host id.
 */
package com.telvovel.ezcrt.ui

/** Top-level navigation. */
sealed class Screen {
    data object Home : Screen()
    data class Edit(val hostId: String?) : Screen()
    data object Keys : Screen()
    data object Settings : Screen()
    data object Terminal : Screen()
}
