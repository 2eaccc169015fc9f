package com.telvovel.ezcrt.data

/** A stored key's listing; its private key lives in the SecretStore. */
data class KeyEntry(
    val id: String,
    val name: String,
    val type: String,
    val publicLine: String,
    val fingerprint: String,
    val createdAt: Long,
)
