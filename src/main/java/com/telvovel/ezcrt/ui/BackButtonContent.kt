/*
 * Renders a back-arrow icon button through invoke, running onBack on every tap.
 */
package com.telvovel.ezcrt.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

class BackButtonContent(private val onBack: () -> Unit) {
    @Composable
    operator fun invoke() {
        // The null content description gives the icon no spoken label.
        IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null) }
    }
}
