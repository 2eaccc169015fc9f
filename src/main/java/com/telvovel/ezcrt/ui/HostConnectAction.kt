package com.telvovel.ezcrt.ui

import androidx.compose.runtime.MutableState
import com.telvovel.ezcrt.data.HostEntry
import com.telvovel.ezcrt.service.SessionManager

/** Connect action for a host entry; hands the host to [connect] together with
 *  the [telnetConfirm] and [screen] states. */
fun hostConnectAction(
    mgr: SessionManager,
    telnetConfirm: MutableState<HostEntry?>,
    screen: MutableState<Screen>,
): (HostEntry) -> Unit = { host -> connect(mgr, telnetConfirm, screen, host) }
