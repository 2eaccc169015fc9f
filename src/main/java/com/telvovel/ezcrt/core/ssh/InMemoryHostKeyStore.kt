/*
 * Keeps keys in an insertion-ordered map that lasts only as long as the process; each method locks
 * the instance, and all returns a copy.
 */
package com.telvovel.ezcrt.core.ssh

/** Process-lifetime store. */
class InMemoryHostKeyStore : HostKeyStore {
    private val map = LinkedHashMap<String, KnownHostKey>()
    @Synchronized override fun get(hostPort: String) = map[hostPort]
    @Synchronized override fun put(hostPort: String, key: KnownHostKey) { map[hostPort] = key }
    @Synchronized override fun remove(hostPort: String) { map.remove(hostPort) }
    @Synchronized override fun all(): Map<String, KnownHostKey> = map.toMap()
}
