package com.telvovel.ezcrt.ui

import android.net.Uri
import com.telvovel.ezcrt.data.KeyEntry
import com.telvovel.ezcrt.data.Store

/** Writes a key's exported private key to [uri]; returns a status string for the UI. */
suspend fun exportKeyFile(store: Store, pair: Pair<KeyEntry, String?>, activity: MainActivity, uri: Uri): String =
    try {
        // A null export becomes the error "missing", so the status reads "Export failed: missing".
        val text = store.exportPrivate(pair.first.id, pair.second) ?: error("missing")
        // Encoded as UTF-8; use closes the stream even if the write throws.
        activity.contentResolver.openOutputStream(uri)?.use { it.write(text.toByteArray()) }
        "Saved ${pair.first.name}."
    } catch (e: Throwable) { "Export failed: ${e.message}" }
