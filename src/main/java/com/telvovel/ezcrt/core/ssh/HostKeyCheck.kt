/*
 * Result of comparing the key a host presents with the stored one: Match, New when nothing is
 * stored, or Changed, which also carries the stored key.
 */
package com.telvovel.ezcrt.core.ssh

sealed class HostKeyCheck {
    abstract val hostPort: String
    abstract val presented: KnownHostKey
    data class Match(override val hostPort: String, override val presented: KnownHostKey) : HostKeyCheck()
    data class New(override val hostPort: String, override val presented: KnownHostKey) : HostKeyCheck()
    data class Changed(override val hostPort: String, override val presented: KnownHostKey, val expected: KnownHostKey) : HostKeyCheck()
}
