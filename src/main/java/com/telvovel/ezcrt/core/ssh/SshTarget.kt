package com.telvovel.ezcrt.core.ssh

/**
 * timeoutMs bounds connect, auth and channel opens. keepAliveSeconds of zero disables heartbeats.
 */
data class SshTarget(
    val host: String,
    val port: Int = 22,
    val user: String,
    val auth: SshAuth,
    val agentForwarding: Boolean = false,
    /** Port-forwarding rules started when the session comes up. */
    val forwards: List<ForwardRule> = emptyList(),
    val keepAliveSeconds: Long = 30,
    val timeoutMs: Long = 20_000,
)
