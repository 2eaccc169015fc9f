package com.telvovel.ezcrt.core.ssh

/**
 * One SSH port-forwarding rule, in the OpenSSH `-L` / `-R` / `-D` mental model:
 *
 *  - **LOCAL (-L)**  — the phone listens on [bindHost]:[bindPort]; connections are tunnelled over
 *    the SSH session and appear at [destHost]:[destPort] **as seen from the SSH server**.
 *  - **REMOTE (-R)** — the server listens on [bindHost]:[bindPort]; connections are tunnelled back
 *    and delivered to [destHost]:[destPort] **on this device**.
 *  - **DYNAMIC (-D)** — the phone runs a SOCKS proxy on [bindHost]:[bindPort]; the destination is
 *    chosen per-connection by that client.
 *
 * [destHost]/[destPort] are unused for DYNAMIC.
 */
data class ForwardRule(
    val type: Type,
    val bindHost: String,
    val bindPort: Int,
    val destHost: String = "",
    val destPort: Int = 0,
) {
    enum class Type(val letter: Char, val label: String) {
        LOCAL('L', "Local"),
        REMOTE('R', "Remote"),
        DYNAMIC('D', "SOCKS"),
    }

    /** Compact spec, e.g. `L 127.0.0.1:8080>localhost:80`; DYNAMIC rules carry only the bind side. */
    fun encode(): String = if (type == Type.DYNAMIC) "${type.letter} $bindHost:$bindPort"
    else "${type.letter} $bindHost:$bindPort>$destHost:$destPort"

    /** Human description of where traffic flows. */
    fun describe(): String = when (type) {
        Type.LOCAL -> "Phone $bindHost:$bindPort → (server) → $destHost:$destPort"
        Type.REMOTE -> "Server $bindHost:$bindPort → (phone) → $destHost:$destPort"
        Type.DYNAMIC -> "SOCKS proxy on phone $bindHost:$bindPort"
    }

    /** Problems that make the rule invalid; human-readable, one per issue. */
    fun errors(): List<String> = buildList {
        if (bindPort !in 0..65535) add("Listen port must be 0–65535.")
        if (bindHost.isBlank()) add("Listen address is empty.")
        if (type != Type.DYNAMIC) {
            if (destHost.isBlank()) add("Destination host is empty.")
            if (destPort !in 1..65535) add("Destination port must be 1–65535.")
        }
        if (bindHost.any { it.isWhitespace() } || destHost.any { it.isWhitespace() }) add("Hosts can't contain spaces.")
    }

    /** Non-blocking notes about a rule that is otherwise valid. */
    fun warnings(): List<String> = buildList {
        if (bindHost == "0.0.0.0" || bindHost == "*" || bindHost == "::") {
            add("Listening on all interfaces lets other devices on the network use this tunnel.")
        }
        if (type != Type.REMOTE && bindPort in 1..1023) {
            add("Android apps can't listen on ports below 1024; pick 1024 or higher.")
        }
    }

    companion object {
        /**
         * Parses a forward spec, either in the app's own letter-prefixed form or in
         * OpenSSH `-L` / `-R` / `-D` form. A three-part REMOTE spec binds to `localhost`; a
         * three-part LOCAL or one-part DYNAMIC spec binds to `127.0.0.1`.
         */
        fun parse(s0: String): ForwardRule {
            val s = s0.trim()
            require(s.isNotEmpty()) { "Empty rule" }
            if (s.length > 2 && s[1] == ' ' && "LRD".contains(s[0])) {
                val type = Type.entries.first { it.letter == s[0] }
                val rest = s.substring(2).trim()
                val (bind, dest) = if (type == Type.DYNAMIC) rest to null
                else rest.split('>', limit = 2).let { it[0] to it.getOrNull(1) }
                val (bindHost, bindPort) = hostPort(bind)
                if (type == Type.DYNAMIC) return ForwardRule(type, bindHost, bindPort)
                if (dest == null) throw IllegalArgumentException("Missing destination")
                val (destHost, destPort) = hostPort(dest)
                return ForwardRule(type, bindHost, bindPort, destHost, destPort)
            }
            val m = Regex("^-([LRD])\\s*(.+)$").find(s)
                ?: throw IllegalArgumentException("Use L, R or D, e.g. -L 8080:localhost:80")
            val type = Type.entries.first { it.letter == m.groupValues[1][0] }
            val p = splitColons(m.groupValues[2].trim())
            return when (type) {
                Type.DYNAMIC -> {
                    when (p.size) {
                        1 -> ForwardRule(type, "127.0.0.1", p[0].toPort())
                        2 -> ForwardRule(type, p[0], p[1].toPort())
                        else -> throw IllegalArgumentException("Use -D [bind:]port")
                    }
                }
                Type.LOCAL, Type.REMOTE -> {
                    when (p.size) {
                        3 -> ForwardRule(type, if (type == Type.REMOTE) "localhost" else "127.0.0.1", p[0].toPort(), p[1], p[2].toPort())
                        4 -> ForwardRule(type, p[0], p[1].toPort(), p[2], p[3].toPort())
                        else -> throw IllegalArgumentException("Use -${type.letter} [bind:]port:host:hostport")
                    }
                }
            }
        }

        private fun String.toPort(): Int = toIntOrNull() ?: throw IllegalArgumentException("'$this' isn't a port number")

        /** Splits `host:port`, accepting a bracketed IPv6 host like `[::1]:8080`. */
        private fun hostPort(s: String): Pair<String, Int> {
            val t = s.trim()
            if (t.startsWith("[")) {
                val end = t.indexOf(']')
                return t.substring(1, end) to t.substring(end + 2).toPort()
            }
            val colon = t.lastIndexOf(':')
            require(colon > 0) { "Expected host:port, got '$t'" }
            return t.substring(0, colon) to t.substring(colon + 1).toPort()
        }

        /**
         * Splits on ':' ignoring anything inside [brackets], so an IPv6 bind address like
         * `[::1]:8080:host:22` keeps its inner colons.
         */
        private fun splitColons(s: String): List<String> {
            val out = mutableListOf<String>()
            val cur = StringBuilder()
            var inBracket = false
            for (c in s) {
                when {
                    c == '[' -> { inBracket = true }
                    c == ']' -> { inBracket = false }
                    c == ':' && !inBracket -> { out += cur.toString(); cur.setLength(0) }
                    else -> cur.append(c)
                }
            }
            out += cur.toString()
            return out
        }
    }
}
