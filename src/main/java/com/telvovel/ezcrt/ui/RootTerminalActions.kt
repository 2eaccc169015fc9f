/*
 * Builds the terminal's callbacks: tab actions go to the session manager, navigation to the screen
 * state, clipboard work to the activity and font size to stored settings.
 */
package com.telvovel.ezcrt.ui

import android.content.ClipboardManager
import androidx.compose.runtime.MutableState
import com.telvovel.ezcrt.core.serial.SerialTransport
import com.telvovel.ezcrt.data.Store
import com.telvovel.ezcrt.service.SessionManager
import com.telvovel.ezcrt.service.Tab

fun rootTerminalActions(mgr: SessionManager, screen: MutableState<Screen>, activity: MainActivity, store: Store): TerminalActions =
    object : TerminalActions {
        override fun select(id: String) { mgr.active.value = id }
        override fun setSecond(id: String) { mgr.second.value = id }
        override fun close(id: String) { mgr.close(id) }
        override fun reconnect(tab: Tab) { mgr.reconnect(tab) }
        override fun home() { screen.value = Screen.Home }
        override fun copy(text: String) { activity.copy(text) }
        // Null when there is no clip or it has no items; only the first item is read, coerced to
        // text.
        override fun pasteText(): String? =
            activity.getSystemService(ClipboardManager::class.java).primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.coerceToText(activity)?.toString()
        override fun fontChanged(sp: Float) { store.updateSettings { it.copy(fontSp = sp) } }
        override fun sendBreak(tab: Tab) {
            // Only serial transports get a break, on a new thread so the caller is not blocked;
            // others do nothing.
            Thread { (tab.session.transport as? SerialTransport)?.sendBreak() }.start()
        }
    }
