/*
 * Renders a settings page that holds no state of its own. Every control reads its current value
 * from the AppSettings passed in. It reports an edit by handing onChange an updater that copies
 * the settings with one field changed. The caller applies that updater to its own latest settings
 * and recomposes this screen with the result. The known-host count and the forget action also come
 * from outside, and the private Toggle row gives each boolean setting the same layout: a title, an
 * optional subtitle and a switch.
 */
package com.telvovel.ezcrt.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.telvovel.ezcrt.core.term.TermTheme
import com.telvovel.ezcrt.data.AppSettings

/**
 * onChange takes a function rather than a finished AppSettings, so the caller applies each edit to
 * whatever settings it holds at that moment. Here, s is read only for display and for the selected
 * and checked states.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun SettingsScreen(
    s: AppSettings,
    knownHosts: Int,
    onChange: ((AppSettings) -> AppSettings) -> Unit,
    onForgetHosts: () -> Unit,
    onBack: () -> Unit
) {
    // The Scaffold's inner padding is applied before verticalScroll and the fixed 16 dp after it.
    // This keeps the top bar inset outside the scrolling area, while the 16 dp margin scrolls
    // along with the content.
    Scaffold(
        containerColor = MaterialTheme.colorScheme.background,
        topBar = {
            TopAppBar(
                title = { Text("Settings") },
                navigationIcon = { BackButtonContent(onBack)() },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background)
            )
        }
    ) { padding ->
        Column(
            Modifier
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            Text("Theme", style = MaterialTheme.typography.titleSmall)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // One chip per terminal theme. Only the theme whose id is s.themeId shows as
                // selected, and FlowRow wraps chips that don't fit on one line.
                TermTheme.ALL.forEach { pick ->
                    FilterChip(
                        selected = s.themeId == pick.id,
                        onClick = { onChange { it.copy(themeId = pick.id) } },
                        label = { Text(pick.name) }
                    )
                }
            }

            // The label truncates the float size toward zero, so a slider sitting at 14.7 reads as
            // 14 sp.
            Text(
                "Font size: ${s.fontSp.toInt()} sp (or pinch the terminal)",
                style = MaterialTheme.typography.titleSmall
            )
            // With no steps set, the slider yields continuous values between 8 and 32.
            // onValueChange fires repeatedly during a drag, and each call sends a new updater
            // through onChange.
            Slider(
                value = s.fontSp,
                onValueChange = { v -> onChange { it.copy(fontSp = v) } },
                valueRange = 8f..32f
            )

            // Each Toggle passes the new switch state straight into a copy of one field. The
            // subtitle is display text only, and this screen does not check the screen width
            // itself.
            Toggle(
                "Split panes on wide screens", "Fold inner screen: two sessions side by side",
                s.splitPanes
            ) { v -> onChange { it.copy(splitPanes = v) } }

            // Passing null as the subtitle makes Toggle show only the title line.
            Toggle(
                "Keep screen on in terminal", null,
                s.keepScreenOn
            ) { v -> onChange { it.copy(keepScreenOn = v) } }

            HorizontalDivider()
            Text("Security", style = MaterialTheme.typography.titleSmall)
            Toggle(
                "Lock EzCrt", "Fingerprint, face or screen lock when opening EzCrt and after 5 minutes away",
                s.lockEnabled
            ) { v -> onChange { it.copy(lockEnabled = v) } }

            Toggle(
                "Hide from screenshots & recents", "Blocks screenshots of your terminals",
                s.secureScreen
            ) { v -> onChange { it.copy(secureScreen = v) } }

            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text("Known host keys")
                    Text(
                        "$knownHosts saved",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                // The button is disabled when no keys are saved, so onForgetHosts is reachable
                // from here only when knownHosts is positive. The count above comes from the
                // caller and changes only when the screen recomposes with a new value.
                TextButton(onClick = onForgetHosts, enabled = knownHosts > 0) {
                    Text("Forget all")
                }
            }

            // This is a fixed informational string; nothing on this screen reads or changes
            // storage or backup behaviour.
            Text(
                "Passwords and private keys are encrypted with a hardware-backed key " +
                    "(AndroidKeyStore). EzCrt data is never included in Android backups.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )

            HorizontalDivider()
            Text(
                "EzCrt 0.1.0 · Northwind Works · No fluff. Just EZ.",
                style = MaterialTheme.typography.bodySmall
            )
            Text(
                "Open-source parts: Apache MINA SSHD (Apache 2.0), Bouncy Castle (MIT), " +
                    "usb-serial-for-android (MIT), AndroidX (Apache 2.0).",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}

/**
 * Lays out one boolean setting. The weighted column takes all the width the Switch leaves over,
 * which pushes the switch to the end of the row. The switch reports each toggle through onCheck
 * with the new value.
 */
@Composable
private fun Toggle(title: String, subtitle: String?, checked: Boolean, onCheck: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1f)) {
            Text(title)
            // A null subtitle omits the second line entirely rather than drawing an empty one.
            if (subtitle != null) {
                Text(
                    subtitle,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
        Switch(checked = checked, onCheckedChange = onCheck)
    }
}
