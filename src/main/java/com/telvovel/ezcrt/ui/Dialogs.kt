/*
 * Compose modal dialogs that turn connection prompts into user answers. PromptDialog routes a
 * Prompt to the host-key or password dialog and completes the prompt's answer with whatever that
 * dialog reports. Every button and every outside-tap dismissal in these dialogs ends in exactly
 * one callback. The host-key dialog maps each choice to a HostKeyDecision, the password dialog
 * reports a password/save pair or null, and the Telnet dialog confirms or cancels. The serial
 * dialog edits a SerialConfig, picks a USB adapter and connects.
 */
package com.telvovel.ezcrt.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telvovel.ezcrt.core.serial.SerialConfig
import com.telvovel.ezcrt.core.ssh.HostKeyCheck
import com.telvovel.ezcrt.core.ssh.HostKeyDecision
import com.telvovel.ezcrt.serial.UsbSerialDevice
import com.telvovel.ezcrt.service.Prompt

// ===== Modal prompt dialogs =====

@Composable
fun PromptDialog(p: Prompt) {
    // Each branch completes p.answer from the dialog callback, so whichever button or dismissal
    // fires first supplies the prompt's result.
    when (p) {
        is Prompt.HostKey -> HostKeyDialog(p.check) { p.answer.complete(it) }
        is Prompt.Password -> PasswordDialog(p.tabTitle, p.message, p.canSave) { p.answer.complete(it) }
    }
}

/**
 * Shows one of two dialogs by the kind of check, and reports the user's choice through onAnswer.
 */
@Composable
fun HostKeyDialog(check: HostKeyCheck, onAnswer: (HostKeyDecision) -> Unit) {
    // Only Changed gets the warning layout; every other HostKeyCheck falls to the else branch and
    // is worded as a first connection.
    when (check) {
        is HostKeyCheck.Changed -> {
            // Kept by remember, so the tick starts false each time this dialog is first shown.
            var confirm by remember { mutableStateOf(false) }
            // Tapping outside counts as REJECT. The red Disconnect button sits in the confirm
            // slot, and trusting the new key sits in the dismiss slot.
            AlertDialog(
                onDismissRequest = { onAnswer(HostKeyDecision.REJECT) },
                icon = { Icon(Icons.Filled.Warning, null, tint = EzRed) },
                title = { Text("The remote host key has changed") },
                text = {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text("${check.hostPort} is presenting a different key than last time. " +
                            "Someone could be intercepting this connection (man-in-the-middle), or the server was reinstalled.")
                        // The saved and presented keys are printed one above the other, type then
                        // fingerprint, so the user can compare them line by line.
                        Text("Saved:  ${check.expected.keyType}\n${check.expected.fingerprint}",
                            fontFamily = FontFamily.Monospace, fontSize = 12.sp)
                        Text("Now:    ${check.presented.keyType}\n${check.presented.fingerprint}",
                            fontFamily = FontFamily.Monospace, fontSize = 12.sp, color = EzRed)
                        Text("Only continue if you know why the key changed (check it on the server's console).", fontWeight = FontWeight.SemiBold)
                        Row(verticalAlignment = Alignment.Top) {
                            // The checkbox gates the "Trust new key" button below through its
                            // enabled flag.
                            Checkbox(checked = confirm, onCheckedChange = { confirm = it })
                            Text("I checked — the new key is right", Modifier.padding(top = 12.dp))
                        }
                    }
                },
                confirmButton = { Button({ onAnswer(HostKeyDecision.REJECT) }, colors = ButtonDefaults.buttonColors(containerColor = EzRed)) { Text("Disconnect") } },
                dismissButton = { TextButton({ onAnswer(HostKeyDecision.ACCEPT_AND_SAVE) }, enabled = confirm) { Text("Trust new key") } },
            )
        }
        else -> AlertDialog(
            onDismissRequest = { onAnswer(HostKeyDecision.REJECT) },
            title = { Text("Trust this host?") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // This branch offers three answers: REJECT, ACCEPT_ONCE and ACCEPT_AND_SAVE.
                    // Outside-dismiss also maps to REJECT.
                    Text("First time connecting to ${check.hostPort}. Check this fingerprint matches the server before you trust it:")
                    Text("${check.presented.keyType}\n${check.presented.fingerprint}",
                        fontFamily = FontFamily.Monospace, fontSize = 12.sp)
                }
            },
            confirmButton = { TextButton({ onAnswer(HostKeyDecision.ACCEPT_AND_SAVE) }) { Text("Trust & save") } },
            dismissButton = {
                Row {
                    TextButton({ onAnswer(HostKeyDecision.REJECT) }) { Text("Disconnect") }
                    TextButton({ onAnswer(HostKeyDecision.ACCEPT_ONCE) }) { Text("Connect once") }
                }
            },
        )
    }
}

/**
 * Reports pw to save on OK, and null on Cancel or an outside tap.
 */
@Composable
fun PasswordDialog(
    title: String, message: String, canSave: Boolean, onAnswer: (Pair<String, Boolean>?) -> Unit,
) {
    // Both values are held per dialog instance, starting as an empty password and unticked save.
    var pw by remember { mutableStateOf("") }; var save by remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = { onAnswer(null) },
        title = { Text(title) },
        text = {
            Column {
                Text(message)
                // The field masks its input and asks for a password keyboard. An empty field still
                // reaches OK, which reports "" paired with the save flag.
                OutlinedTextField(pw, { pw = it }, singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp))
                // When canSave is false the checkbox is not drawn, so save stays false and OK
                // always reports false.
                if (canSave) Row(verticalAlignment = Alignment.Top) {
                    Checkbox(save, { save = it })
                    Text("Save (encrypted on this phone)", Modifier.padding(top = 12.dp))
                }
            }
        },
        confirmButton = { TextButton({ onAnswer(pw to save) }) { Text("OK") } },
        dismissButton = { TextButton({ onAnswer(null) }) { Text("Cancel") } },
    )
}

@Composable
fun TelnetConfirmDialog(host: String, onConnect: () -> Unit, onCancel: () -> Unit) {
    // Dismissing outside the dialog calls onCancel, just as the Cancel button does.
    AlertDialog(
        onDismissRequest = onCancel,
        icon = { Icon(Icons.Filled.Warning, null, tint = EzAmber) },
        title = { Text("Unencrypted connection") },
        text = { Text("Telnet to $host sends everything — including usernames and passwords — as plain text that anyone on the network can read. Prefer SSH if the device supports it.") },
        confirmButton = { TextButton(onConnect) { Text("Connect anyway") } },
        dismissButton = { TextButton(onCancel) { Text("Cancel") } },
    )
}

// ===== Serial connect dialog (port pick + baud/framing) =====

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun SerialDialog(
    devices: List<UsbSerialDevice>, initial: SerialConfig,
    onRefresh: () -> Unit, onConnect: (UsbSerialDevice, SerialConfig) -> Unit, onCancel: () -> Unit,
) {
    // The MutableState object is kept apart from the delegated var, so it can be handed to
    // StopBitsEnterEchoChips while cfg is read and written directly here. Because remember has no
    // key, later changes to initial are ignored while the dialog stays composed.
    val cfgState = remember { mutableStateOf(initial) }
    var cfg by cfgState
    // Keyed on devices, so a new list after Refresh resets the choice to its first entry, or to
    // null when the list is empty.
    var dev by remember(devices) { mutableStateOf(devices.firstOrNull()) }
    AlertDialog(
        onDismissRequest = onCancel,
        title = { Text("Serial console") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // With no devices, only the hint and the Refresh button appear, and Connect stays
                // disabled because dev is null.
                if (devices.isEmpty()) {
                    Text("No USB-serial adapter found. Plug in your console cable (FTDI, CP210x, CH34x, PL2303 or CDC) " +
                        "with an OTG adapter, then tap Refresh.")
                    TextButton(onRefresh) { Text("Refresh") }
                } else devices.forEach { d ->
                    Row(verticalAlignment = Alignment.Top) {
                        // Selection is decided by equality between dev and each listed device.
                        RadioButton(dev == d, { dev = d })
                        Text(d.label, Modifier.padding(top = 12.dp), fontSize = 13.sp)
                    }
                }
                Text("Baud", style = MaterialTheme.typography.labelLarge)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // A fixed set of rates. If cfg.baud holds a value outside it, no chip is
                    // highlighted, but that value is still kept and used.
                    listOf(9600, 19200, 38400, 57600, 115200, 230400).forEach { b ->
                        FilterChip(cfg.baud == b, { cfg = cfg.copy(baud = b) }, label = { Text("$b") })
                    }
                }
                Text("Data / parity / stop", style = MaterialTheme.typography.labelLarge)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Only 7 or 8 data bits can be picked. Each chip replaces cfg with a copy, so
                    // the other fields keep their values.
                    listOf(7, 8).forEach { FilterChip(cfg.dataBits == it, { cfg = cfg.copy(dataBits = it) }, label = { Text("$it") }) }
                }
                FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // The chip shows the parity name in lowercase. The stop-bit chips below show
                    // their labels (1, 1.5, 2).
                    SerialConfig.Parity.values().forEach { p -> FilterChip(cfg.parity == p, { cfg = cfg.copy(parity = p) }, label = { Text(p.name.lowercase()) }) }
                }
                FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // The state holder itself is passed in, not its current value.
                    StopBitsEnterEchoChips(cfgState)
                }
                // The shorthand summary and the error list below are recomputed from cfg on every
                // recomposition, so they follow each chip tap.
                Text(cfg.shorthand(), fontFamily = FontFamily.Monospace)
                // The same errors() result decides whether Connect is enabled. For example, a
                // config with one error shows one red line and disables Connect until it is fixed.
                cfg.errors().forEach { Text(it, color = EzRed) }
            }
        },
        confirmButton = { TextButton({ dev?.let { onConnect(it, cfg) } }, enabled = dev != null && cfg.errors().isEmpty()) { Text("Connect") } },
        dismissButton = { TextButton(onCancel) { Text("Cancel") } },
    )
}
