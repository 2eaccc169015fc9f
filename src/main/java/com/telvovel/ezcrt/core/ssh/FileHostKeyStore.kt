/*
 * Keeps known host keys in a Properties map loaded once at construction, storing each value as
 * keyType|openSsh|fingerprint; every put or remove rewrites the whole file through a temp file,
 * and all public methods lock the instance.
 */
package com.telvovel.ezcrt.core.ssh

import java.io.File
import java.util.Properties

/** Persists known hosts as a small properties file. */
class FileHostKeyStore(private val file: File) : HostKeyStore {
    private val props = Properties()

    init {
        // A missing file simply leaves the store empty.
        if (file.isFile) file.inputStream().use { props.load(it) }
    }

    @Synchronized
    override fun get(hostPort: String): KnownHostKey? {
        val v = props.getProperty(hostPort) ?: return null
        val parts = v.split('|')
        // A value that doesn't split into exactly three parts reads as absent.
        if (parts.size != 3) return null
        return KnownHostKey(parts[0], parts[1], parts[2])
    }

    @Synchronized
    override fun put(hostPort: String, key: KnownHostKey) {
        props.setProperty(hostPort, "${key.keyType}|${key.openSsh}|${key.fingerprint}")
        save()
    }

    @Synchronized
    override fun remove(hostPort: String) {
        props.remove(hostPort)
        save()
    }

    @Synchronized
    override fun all(): Map<String, KnownHostKey> =
        props.stringPropertyNames().associateWith { get(it)!! }

    // Writes to a temporary file first, then renames it over the real one.
    private fun save() {
        file.parentFile?.mkdirs()
        val tmp = File(file.path + ".tmp")
        tmp.outputStream().use { props.store(it, "EzCrt known hosts") }
        tmp.renameTo(file)
    }
}
