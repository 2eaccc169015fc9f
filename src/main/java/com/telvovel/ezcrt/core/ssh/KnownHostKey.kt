/*
 * Records a server public key as three strings (its key type, its OpenSSH text line and its
 * SHA-256 fingerprint), all derived from one PublicKey by the companion's of().
 */
package com.telvovel.ezcrt.core.ssh

import java.security.PublicKey
import org.apache.sshd.common.config.keys.KeyUtils
import org.apache.sshd.common.config.keys.PublicKeyEntry
import org.apache.sshd.common.digest.BuiltinDigests

data class KnownHostKey(
    val keyType: String,
    val openSsh: String,
    val fingerprint: String,
) {
    companion object {
        fun fingerprint(key: PublicKey): String =
            KeyUtils.getFingerPrint(BuiltinDigests.sha256, key)

        /**
         * All three fields are computed from the same key, so they always describe the same key.
         */
        fun of(key: PublicKey): KnownHostKey =
            KnownHostKey(KeyUtils.getKeyType(key), PublicKeyEntry.toString(key), fingerprint(key))
    }
}
