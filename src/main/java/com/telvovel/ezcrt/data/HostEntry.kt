package com.telvovel.ezcrt.data

import com.telvovel.ezcrt.core.ssh.ForwardRule
import java.util.UUID

enum class HostProto { SSH, TELNET }

enum class AuthType { PASSWORD, KEY }

/** A saved connection profile, as [Store] keeps it in hosts.json. */
data class HostEntry(
    val id: String = UUID.randomUUID().toString(),
    val name: String = "",
    val proto: HostProto = HostProto.SSH,
    val host: String = "",
    val port: Int = 22,
    val user: String = "",
    val auth: AuthType = AuthType.PASSWORD,
    val keyId: String? = null,
    val savePassword: Boolean = false,
    val agentForwarding: Boolean = false,
    /** Port-forward rules, one [ForwardRule] spec each. */
    val forwards: List<String> = emptyList(),
    val color: Long = 0xFF0F766E,
) {
    val address: String get() = "$host:$port"

    /** The name, or user@host when the host has none. */
    val title: String get() = name.ifBlank { if (user.isBlank()) host else "$user@$host" }

    /** The rules that parse without errors; the editor saves no other. */
    fun forwardRules(): List<ForwardRule> =
        forwards.mapNotNull { s -> runCatching { ForwardRule.parse(s) }.getOrNull()?.takeIf { it.errors().isEmpty() } }
}
