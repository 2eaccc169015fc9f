/*
 * Generates a key on the default dispatcher, publishes a status message, then clears the busy flag
 * the caller set.
 */
package com.telvovel.ezcrt.ui

import androidx.compose.runtime.MutableState
import com.telvovel.ezcrt.core.ssh.KeyKind
import com.telvovel.ezcrt.data.Store
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun runKeyGeneration(store: Store, name: String, kind: KeyKind, keyMsg: MutableState<String?>, keyBusy: MutableState<Boolean>) {
    keyMsg.value = withContext(Dispatchers.Default) {
        // Any failure becomes the message text rather than propagating.
        try { store.generateKey(name, kind); "Created ${kind.label} key." } catch (e: Throwable) { "Failed: ${e.message}" }
    }
    keyBusy.value = false
}
