package com.telvovel.ezcrt.ui

import androidx.compose.runtime.DisposableEffectResult

/** Clears [modifiers]' change listener when its [androidx.compose.runtime.DisposableEffect] leaves composition. */
class ModifiersDisposable(private val modifiers: Modifiers) : DisposableEffectResult {
    /**
     * Once disposed, consume still clears the latches but notifies nobody.
     */
    override fun dispose() { modifiers.onChange = null }
}
