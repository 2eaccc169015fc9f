/*
 * Contract for known host keys; id trims and lowercases the host, so " Srv " on port 22 becomes
 * "srv:22".
 */
package com.telvovel.ezcrt.core.ssh

/** Known-host keys, keyed by "host:port". */
interface HostKeyStore {
    fun get(hostPort: String): KnownHostKey?
    fun put(hostPort: String, key: KnownHostKey)
    fun remove(hostPort: String)
    fun all(): Map<String, KnownHostKey>

    companion object {
        fun id(host: String, port: Int) = "${host.trim().lowercase()}:$port"
    }
}
