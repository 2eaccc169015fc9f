/*
 * Parses key text with an optional passphrase off the main thread, stores it, and reports the
 * outcome through keyMsg before clearing keyBusy.
 */
package com.telvovel.ezcrt.ui

import androidx.compose.runtime.MutableState
import com.telvovel.ezcrt.core.ssh.KeyTool
import com.telvovel.ezcrt.data.Store
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun runKeyImport(store: Store, name: String, text: String, pass: String?, keyMsg: MutableState<String?>, keyBusy: MutableState<Boolean>) {
    keyMsg.value = withContext(Dispatchers.Default) {
        // A failure without a message shows the exception's simple class name.
        try { store.addKey(name, KeyTool.import(text, pass)); "Key imported." } catch (e: Throwable) { e.message ?: e.javaClass.simpleName }
    }
    keyBusy.value = false
}
