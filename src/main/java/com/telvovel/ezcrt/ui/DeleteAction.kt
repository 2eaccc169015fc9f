/*
 * When called, sets confirmDelete to its stored key entry, so readers of that state see it.
 */
package com.telvovel.ezcrt.ui

import androidx.compose.runtime.MutableState
import com.telvovel.ezcrt.data.KeyEntry

private class DeleteAction(private val k: KeyEntry, private val confirmDelete: MutableState<KeyEntry?>) : () -> Unit { override fun invoke() { confirmDelete.value = k } }
