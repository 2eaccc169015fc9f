/*
 * Lets the user edit a shared SerialConfig state through chips, with one chip per stop-bits and
 * enter value plus a local-echo toggle; every click writes a new copied config back into the
 * state.
 */
package com.telvovel.ezcrt.ui

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.telvovel.ezcrt.core.serial.SerialConfig

/** FlowRow of stop bits / enter chips plus local-echo toggle. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun FlowRowScope.StopBitsEnterEchoChips(
    cfg: MutableState<SerialConfig>,
) {
    // A chip shows as selected when its value equals the current one, and clicking an
    // already-selected chip just reassigns that same value.
    for (sb in SerialConfig.StopBits.entries) {
        FilterChip(
            selected = cfg.value.stopBits == sb,
            onClick = { cfg.value = cfg.value.copy(stopBits = sb) },
            label = { Text(sb.label) },
        )
    }
    // Enter chips work the same way, one per enum entry.
    for (en in SerialConfig.Enter.entries) {
        FilterChip(
            selected = cfg.value.enter == en,
            onClick = { cfg.value = cfg.value.copy(enter = en) },
            label = { Text(en.label) },
        )
    }
    // Negates the current flag, while copy keeps the other settings unchanged.
    FilterChip(
        selected = cfg.value.localEcho,
        onClick = { cfg.value = cfg.value.copy(localEcho = !cfg.value.localEcho) },
        label = { Text("Local echo") },
    )
}
