/*
 * Each kind pairs a readable label with the SSH type name and key size in bits that
 * KeyTool.generate passes on.
 */
package com.telvovel.ezcrt.core.ssh

enum class KeyKind(val label: String, val sshType: String, val bits: Int) {
    ED25519("Ed25519", "ssh-ed25519", 256),
    RSA_3072("RSA 3072", "ssh-rsa", 3072),
    RSA_4096("RSA 4096", "ssh-rsa", 4096),
    ECDSA_256("ECDSA P-256", "ecdsa-sha2-nistp256", 256),
    ECDSA_384("ECDSA P-384", "ecdsa-sha2-nistp384", 384),
    ECDSA_521("ECDSA P-521", "ecdsa-sha2-nistp521", 521),
}
