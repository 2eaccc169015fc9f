/*
 * When called, sets exportFor to its stored key entry, so readers of that state see it.
 */
package com.telvovel.ezcrt.ui

import androidx.compose.runtime.MutableState
import com.telvovel.ezcrt.data.KeyEntry

private class ExportAction(private val k: KeyEntry, private val exportFor: MutableState<KeyEntry?>) : () -> Unit { override fun invoke() { exportFor.value = k } }
