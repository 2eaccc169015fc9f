package com.telvovel.ezcrt.service

import com.telvovel.ezcrt.core.session.Protocol
import com.telvovel.ezcrt.core.session.TermSession

/**
 * An open terminal tab. UI-side metadata only — the [TermSession] does the live terminal work.
 */
data class Tab(
    val session: TermSession,
    val color: Long,
    /** The protocol the tab is running over. */
    val protocol: Protocol,
    /** The saved host this tab belongs to, if any. */
    val hostId: String? = null,
) {
    /**
     * Taken from the session, so copies of a Tab over the same session share one id.
     */
    val id: String get() = session.id

    /** Telnet is plaintext. */
    val unencrypted: Boolean get() = protocol == Protocol.TELNET
}
