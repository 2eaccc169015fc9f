package com.telvovel.ezcrt.ui

/**
 * Sticky CTRL and ALT that latch for the next single keypress and then clear.
 *
 * The latch clears only when a key is actually sent (via [consume]), not when a modifier is
 * pressed.
 */
open class Modifiers {
    var ctrl = false
    var alt = false
    /** Fired whenever [consume] clears an armed latch; null when nobody listens. */
    var onChange: (() -> Unit)? = null

    /** Snapshot the latches and clear them once a key is sent. No-op if neither is armed. */
    fun consume(): Pair<Boolean, Boolean> {
        // Snapshot before clearing, so the caller gets the latches for this key. With only ctrl
        // armed, this returns (true, false) and both are false afterwards.
        val pair = ctrl to alt
        if (ctrl || alt) {
            ctrl = false; alt = false
            onChange?.invoke()
        }
        return pair
    }
}
