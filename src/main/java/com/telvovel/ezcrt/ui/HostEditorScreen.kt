package com.telvovel.ezcrt.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telvovel.ezcrt.core.ssh.ForwardRule
import com.telvovel.ezcrt.data.AuthType
import com.telvovel.ezcrt.data.HostEntry
import com.telvovel.ezcrt.data.HostProto
import com.telvovel.ezcrt.data.KeyEntry

/** Creates ([existing] null) or edits an SSH or Telnet host. */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun HostEditorScreen(
    existing: HostEntry?,
    keys: List<KeyEntry>,
    hasSavedPassword: Boolean,
    onSave: (HostEntry, String?) -> Unit,
    onDelete: (HostEntry) -> Unit,
    onBack: () -> Unit,
    onKeys: () -> Unit,
) {
    var h by remember(existing) { mutableStateOf(existing ?: HostEntry()) }
    var port by remember(existing) { mutableStateOf(h.port.toString()) }
    var password by remember(existing) { mutableStateOf("") }
    var forwards by remember(existing) { mutableStateOf(h.forwards.joinToString("\n")) }
    val ssh = h.proto == HostProto.SSH
    // One rule a line; a line that doesn't parse shows why. Rules with errors keep Save disabled.
    val lines = forwards.lines().map { it.trim() }.filter { it.isNotEmpty() }
    val checked = lines.map { line -> line to runCatching { ForwardRule.parse(line) } }
    val ruleErrors = checked.flatMap { (line, r) -> r.fold({ it.errors() }, { listOf(it.message ?: "Invalid rule") }).map { "$line: $it" } }
    val ruleWarnings = checked.flatMap { (line, r) -> r.getOrNull()?.warnings().orEmpty().map { "$line: $it" } }
    val portNum = port.toIntOrNull()?.takeIf { it in 1..65535 }
    val canSave = h.host.isNotBlank() && portNum != null && (!ssh || ruleErrors.isEmpty())

    Scaffold(
        containerColor = MaterialTheme.colorScheme.background,
        topBar = {
            TopAppBar(
                title = { Text(if (existing == null) "New host" else "Edit host") },
                navigationIcon = { BackButtonContent(onBack)() },
                actions = { if (existing != null) TextButton(onClick = { onDelete(existing) }) { Text("Delete", color = EzRed) } },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background),
            )
        },
    ) { padding ->
        Column(
            Modifier.padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            OutlinedTextField(h.name, { h = h.copy(name = it) }, Modifier.fillMaxWidth(), label = { Text("Name") }, singleLine = true)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                HostProto.entries.forEach { p ->
                    FilterChip(h.proto == p, {
                        // The default port follows the protocol; a port the user typed stays.
                        if (port == (if (ssh) "22" else "23")) port = if (p == HostProto.SSH) "22" else "23"
                        h = h.copy(proto = p)
                    }, label = { Text(if (p == HostProto.SSH) "SSH" else "Telnet") })
                }
            }
            OutlinedTextField(h.host, { h = h.copy(host = it.trim()) }, Modifier.fillMaxWidth(), label = { Text("Host") }, singleLine = true)
            OutlinedTextField(port, { port = it.filter(Char::isDigit) }, Modifier.fillMaxWidth(), label = { Text("Port") }, singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
            if (ssh) {
                OutlinedTextField(h.user, { h = h.copy(user = it.trim()) }, Modifier.fillMaxWidth(), label = { Text("User") }, singleLine = true)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    FilterChip(h.auth == AuthType.PASSWORD, { h = h.copy(auth = AuthType.PASSWORD) }, label = { Text("Password") })
                    FilterChip(h.auth == AuthType.KEY, { h = h.copy(auth = AuthType.KEY) }, label = { Text("Key") })
                }
                if (h.auth == AuthType.PASSWORD) {
                    OutlinedTextField(password, { password = it }, Modifier.fillMaxWidth(), singleLine = true,
                        label = { Text(if (hasSavedPassword) "Password (saved; blank keeps it)" else "Password") },
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(h.savePassword, { h = h.copy(savePassword = it) })
                        Text("Save password (encrypted on this phone)")
                    }
                } else {
                    if (keys.isEmpty()) Text("No keys yet.", color = MaterialTheme.colorScheme.onSurfaceVariant)
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        keys.forEach { k -> FilterChip(h.keyId == k.id, { h = h.copy(keyId = k.id) }, label = { Text(k.name) }) }
                        TextButton(onClick = onKeys) { Text("Manage keys") }
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("Agent forwarding (this key only)", Modifier.weight(1f))
                        Switch(h.agentForwarding, { h = h.copy(agentForwarding = it) })
                    }
                }
                OutlinedTextField(forwards, { forwards = it }, Modifier.fillMaxWidth(), minLines = 2,
                    label = { Text("Port forwards, one per line: -L 127.0.0.1:8080:localhost:80, -R …, -D 127.0.0.1:1080") })
                ruleErrors.forEach { Text(it, color = EzRed, fontSize = 12.sp) }
                ruleWarnings.forEach { Text(it, color = EzAmber, fontSize = 12.sp) }
            }
            Text("Colour", style = MaterialTheme.typography.labelLarge)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                HOST_COLORS.forEach { c ->
                    Box(Modifier.size(28.dp).border(2.dp, if (h.color == c) Color.White else Color.Transparent, CircleShape)
                        .padding(3.dp).background(Color(c), CircleShape).clickable { h = h.copy(color = c) })
                }
            }
            Button(
                onClick = { onSave(h.copy(port = portNum!!, forwards = if (ssh) lines else emptyList()), password.ifEmpty { null }) },
                enabled = canSave,
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Save") }
        }
    }
}
