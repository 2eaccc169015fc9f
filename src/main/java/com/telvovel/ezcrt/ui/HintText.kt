package com.telvovel.ezcrt.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The muted colour and small body style mark the text as secondary.
 */
class HintText(private val text: String) {
    @Composable
    operator fun invoke(item: LazyItemScope) { Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall) }
}
