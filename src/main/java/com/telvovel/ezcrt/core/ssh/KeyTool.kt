/*
 * Creates, exports and imports client key pairs through Apache SSHD helpers. generate builds a
 * pair from a KeyKind; publicLine, fingerprint and typeOf describe the public half, and
 * exportPrivate writes OpenSSH private-key text, encrypted when a passphrase is given. import
 * reads such text back, refusing input without a private-key marker and turning every failure into
 * a KeyImportException.
 */
package com.telvovel.ezcrt.core.ssh

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.security.KeyPair

import org.apache.sshd.common.NamedResource
import org.apache.sshd.common.config.keys.FilePasswordProvider
import org.apache.sshd.common.config.keys.KeyUtils
import org.apache.sshd.common.config.keys.PublicKeyEntry
import org.apache.sshd.common.config.keys.writer.openssh.OpenSSHKeyEncryptionContext
import org.apache.sshd.common.config.keys.writer.openssh.OpenSSHKeyPairResourceWriter
import org.apache.sshd.common.util.security.SecurityUtils

/**
 * Client SSH-key generation, export and import via Apache SSHD. Keys are plain
 * `java.security.KeyPair`s, converted to authorized_keys text and OpenSSH PEM.
 */
object KeyTool {
    /**
     * Both RSA kinds use ssh-rsa, so only bits tells 3072 apart from 4096.
     */
    fun generate(kind: KeyKind): KeyPair = KeyUtils.generateKeyPair(kind.sshType, kind.bits)

    /** `ssh-ed25519 AAAA... comment` — OpenSSH authorized_keys format. */
    fun publicLine(kp: KeyPair, comment: String = ""): String =
        PublicKeyEntry.toString(kp.public) + (if (comment.isBlank()) "" else " ${comment.trim()}")

    fun fingerprint(kp: KeyPair): String = KnownHostKey.fingerprint(kp.public)

    fun typeOf(kp: KeyPair): String = KeyUtils.getKeyType(kp)

    /** OpenSSH PEM private key, optionally passphrase-protected (AES-256-CTR). */
    fun exportPrivate(kp: KeyPair, comment: String = "", passphrase: String? = null): String {
        val out = ByteArrayOutputStream()
        // An empty passphrase counts as none, so "" yields an unencrypted key rather than one
        // locked with an empty password.
        val enc = if (passphrase.isNullOrEmpty()) null else OpenSSHKeyEncryptionContext().apply {
            password = passphrase; cipherName = "AES"; cipherMode = "CTR"; cipherType = "256"
        }
        OpenSSHKeyPairResourceWriter.INSTANCE.writePrivateKey(kp, comment, enc, out)
        return out.toString(Charsets.UTF_8)
    }

    /** Imports a private key from its text form. */
    fun import(text: String, passphrase: String? = null): KeyPair {
        val t = text.trim()
        // Guard before parsing: a public key or unrelated text fails here with a clear message.
        if (!t.contains("PRIVATE KEY")) {
            throw KeyImportException("That doesn't look like a private key (expected a 'BEGIN ... PRIVATE KEY' block).")
        }
        val provider =
            if (passphrase.isNullOrEmpty()) FilePasswordProvider.EMPTY else FilePasswordProvider.of(passphrase)
        // A null or empty result is handled after the catch, not here.
        val pairs = try {
            SecurityUtils.loadKeyPairIdentities(
                null,
                NamedResource.ofName("imported-key"),
                ByteArrayInputStream(t.toByteArray(Charsets.UTF_8)),
                provider
            )
        } catch (e: Exception) {
            val m = e.message.orEmpty()
            // With no passphrase supplied, a message mentioning password, encrypt or passphrase in
            // any case is taken to mean the key is encrypted.
            val protectedKey = passphrase.isNullOrEmpty() &&
                (m.contains("password", true) || m.contains("encrypt", true) || m.contains("passphrase", true))
            throw if (protectedKey) {
                KeyImportException("This key is protected by a passphrase.", e)
            } else {
                // Falls back to the exception class name when the message is blank.
                KeyImportException("Couldn't read that key: ${m.ifBlank { e.javaClass.simpleName }}", e)
            }
        }
        // Without a passphrase an encrypted key may load as nothing at all.
        return pairs?.firstOrNull()
            ?: throw KeyImportException(
                if (passphrase.isNullOrEmpty()) "This key is protected by a passphrase."
                else "No key found in that text."
            )
    }
}
