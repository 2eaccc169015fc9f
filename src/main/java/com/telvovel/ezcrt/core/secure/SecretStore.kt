/*
 * Keeps string secrets encrypted per id with SecretBox and base64-encoded in a Properties map that
 * is loaded once at construction. Every changing put or remove rewrites the whole file through a
 * temporary copy, and each get decrypts again. The id helpers prefix host and key ids so their
 * entries cannot collide.
 */
package com.telvovel.ezcrt.core.secure

import java.io.File
import java.util.Base64
import java.util.Properties

/**
 * Keeps secrets as base64 [SecretBox] blobs in a Properties file, keyed by id.
 * Secrets are decoded on demand and never cached.
 */
class SecretStore(
    private val file: File,
    private val box: SecretBox,
) {
    companion object {
        fun passwordId(hostId: String) = "pw:$hostId"
        fun privateKeyId(keyId: String) = "key:$keyId"
    }

    private val props = Properties()

    init {
        if (file.isFile) file.inputStream().use { props.load(it) }
    }

    @Synchronized
    fun put(id: String, value: String) {
        val encoded = Base64.getEncoder().encodeToString(
            box.seal(id, value.toByteArray(Charsets.UTF_8))
        )
        props.setProperty(id, encoded)
        save()
    }

    @Synchronized
    fun get(id: String): String? {
        val b64 = props.getProperty(id) ?: return null
        // The id is also the AAD, so a blob copied under another id fails authentication, and the
        // cipher throws instead of returning text.
        return box.open(id, Base64.getDecoder().decode(b64)).toString(Charsets.UTF_8)
    }

    @Synchronized
    fun remove(id: String) {
        if (props.remove(id) != null) save()
    }

    @Synchronized
    fun contains(id: String): Boolean = props.containsKey(id)

    @Synchronized
    fun ids(): Set<String> = props.stringPropertyNames()

    /** Raw on-disk encrypted text. */
    @Synchronized
    fun rawFileText(): String = if (file.isFile) file.readText() else ""

    private fun save() {
        file.parentFile?.mkdirs()
        val tmp = File(file.path + ".tmp")
        tmp.outputStream().use { props.store(it, null) }
        // If the rename onto an existing file fails, the old file is deleted and the rename
        // retried, leaving only the .tmp copy in between.
        if (!tmp.renameTo(file)) {
            file.delete()
            tmp.renameTo(file)
        }
    }
}
