package com.telvovel.ezcrt.ui

import androidx.compose.runtime.MutableState
import com.telvovel.ezcrt.data.HostEntry
import com.telvovel.ezcrt.data.HostProto
import com.telvovel.ezcrt.service.SessionManager

/** Connect action for a host entry; hands the host to [connect] together with
 *  the [telnetConfirm] and [screen] states. */
fun hostConnectAction(
    mgr: SessionManager,
    telnetConfirm: MutableState<HostEntry?>,
    screen: MutableState<Screen>,
): (HostEntry) -> Unit = { host -> connect(mgr, telnetConfirm, screen, host) }

// Telnet hosts need a confirmation first; everything else opens straight into the terminal.
fun connect(mgr: SessionManager, telnetConfirm: MutableState<HostEntry?>, screen: MutableState<Screen>, h: HostEntry) {
    if (h.proto == HostProto.TELNET) {
        telnetConfirm.value = h
        return
    }
    // Non-telnet hosts open a session at once and switch to the terminal.
    mgr.openHost(h)
    screen.value = Screen.Terminal
}
