package com.telvovel.ezcrt.core.ssh

import java.security.PublicKey

/**
 * Trust-on-first-use host-key policy. New hosts ask the user; stored hosts are checked
 * silently; a *changed* key must ask again (the user can still decide, but it's never a
 * silent pass).
 */
class HostKeyPolicy(
    private val store: HostKeyStore,
    private val ask: (HostKeyCheck) -> HostKeyDecision,
) {
    /**
     * Set by every verify call before asking, including calls that end rejected.
     */
    @Volatile var lastCheck: HostKeyCheck? = null
        private set

    fun check(host: String, port: Int, key: PublicKey): HostKeyCheck {
        val id = HostKeyStore.id(host, port)
        val presented = KnownHostKey.of(key)
        val known = store.get(id)
        return when {
            known == null -> HostKeyCheck.New(id, presented)
            // Keys compare by their OpenSSH text, not by object identity.
            known.openSsh == presented.openSsh -> HostKeyCheck.Match(id, presented)
            else -> HostKeyCheck.Changed(id, presented, known)
        }
    }

    /** @return true to accept the connection, false to reject. */
    fun verify(host: String, port: Int, key: PublicKey): Boolean {
        val c = check(host, port, key)
        lastCheck = c
        // Stored matching keys pass without asking; New and Changed always reach ask.
        if (c is HostKeyCheck.Match) return true
        return when (ask(c)) {
            // Saving overwrites a changed key under the same host:port id.
            HostKeyDecision.ACCEPT_AND_SAVE -> { store.put(c.hostPort, c.presented); true }
            HostKeyDecision.ACCEPT_ONCE -> true
            HostKeyDecision.REJECT -> false
        }
    }
}
