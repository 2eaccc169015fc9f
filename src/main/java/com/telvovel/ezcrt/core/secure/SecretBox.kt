package com.telvovel.ezcrt.core.secure

import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Symmetric authenticated encryption with associated data, v1 format:
 * `0x01 || iv(12) || ciphertext`. AAD binds each blob to its id so a value can't
 * be moved to another slot. [key] is evaluated per call.
 *
 * @param keystoreGeneratesIv true when the cipher must generate the IV itself;
 *   the generated IV is read back via `cipher.iv` and prepended.
 */
class SecretBox(
    private val key: () -> SecretKey,
    private val keystoreGeneratesIv: Boolean = false,
) {

    fun seal(id: String, plain: ByteArray): ByteArray {
        val cipher = Cipher.getInstance(GCM)
        if (keystoreGeneratesIv) {
            cipher.init(Cipher.ENCRYPT_MODE, key())
        } else {
            // A fresh random IV is drawn on every seal, because GCM must not reuse an IV under the
            // same key.
            val iv = ByteArray(IV_LEN).also { SecureRandom().nextBytes(it) }
            cipher.init(Cipher.ENCRYPT_MODE, key(), GCMParameterSpec(TAG_BITS, iv))
        }
        cipher.updateAAD(aad(id))
        val ct = cipher.doFinal(plain)
        // The IV is read back after encryption so both branches share one path; when the keystore
        // generates it, this is the only place it is known.
        val storedIv = cipher.iv
        // open() reads a fixed 12-byte IV at offset 1, so any other length would make the blob
        // unreadable.
        require(storedIv.size == IV_LEN)
        return byteArrayOf(VERSION) + storedIv + ct
    }

    fun open(id: String, blob: ByteArray): ByteArray {
        // The blob needs the version byte, the 12-byte IV and at least one more byte. A short or
        // truncated tag still fails later, in doFinal.
        require(blob.size > 1 + IV_LEN && blob[0] == VERSION) { "Unknown secret format" }
        val iv = blob.copyOfRange(1, 1 + IV_LEN)
        val cipher = Cipher.getInstance(GCM)
        cipher.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(TAG_BITS, iv))
        // If the id differs from the one used at seal, the tag check fails and doFinal throws. For
        // example, "pw:h1" is bound as "ezcrt:v1:pw:h1".
        cipher.updateAAD(aad(id))
        return cipher.doFinal(blob, 1 + IV_LEN, blob.size - 1 - IV_LEN)
    }

    private fun aad(id: String) = "ezcrt:v1:$id".toByteArray(Charsets.UTF_8)

    companion object {
        private const val GCM = "AES/GCM/NoPadding"
        private const val IV_LEN = 12
        private const val TAG_BITS = 128
        private const val VERSION: Byte = 1
    }
}
