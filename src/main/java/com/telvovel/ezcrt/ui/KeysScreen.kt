/*
 * Renders the key management screen as a Scaffold around a key list, plus four dialogs for
 * generating, importing, exporting and deleting keys, each shown from local remembered state. The
 * list's callbacks only change that state, and each dialog passes what the user entered to the
 * caller's lambdas when confirmed, so all key work happens outside this function. When
 * importedText changes to a non-null value, the import dialog opens and its text field is seeded
 * with that content. Every confirm and cancel also clears its dialog's state, so the dialog closes
 * either way.
 */
package com.telvovel.ezcrt.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telvovel.ezcrt.core.ssh.KeyKind
import com.telvovel.ezcrt.data.KeyEntry

/** Key management. */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun KeysScreen(
    keys: List<KeyEntry>,
    loading: Boolean,
    status: String?,
    onGenerate: (String, KeyKind) -> Unit,
    onImport: (name: String, openssh: String, passphrase: String?) -> Unit,
    onImportFile: () -> Unit,
    importedText: String?,
    onCopyPublic: (KeyEntry) -> Unit,
    onExport: (KeyEntry, String?) -> Unit,
    onDelete: (KeyEntry) -> Unit,
    onBack: () -> Unit,
) {
    // These hold which dialog is visible. confirmDelete and exportFor also carry the chosen key,
    // and null means their dialog is hidden.
    var showGen by remember { mutableStateOf(false) }
    var showImport by remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf<KeyEntry?>(null) }
    var exportFor by remember { mutableStateOf<KeyEntry?>(null) }

    // Keyed on importedText, so it runs again only when the value changes. A file read in after
    // "Choose a key file…" reopens the import dialog, but the same non-null text arriving twice in
    // a row does not.
    LaunchedEffect(importedText) { if (importedText != null) showImport = true }

    Scaffold(topBar = {
        TopAppBar(title = { }, navigationIcon = {
            TextButton(onClick = onBack) { Text("Back") }
        }, colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background))
    }, containerColor = MaterialTheme.colorScheme.background) { padding ->
        ScreenScaffold(padding = padding, loading = loading, status = status) {
            // onCopyPublic is handed straight through. The other list callbacks only set state
            // here, so the matching dialog appears on the next recomposition.
            KeyList(keys, onCopyPublic, onExport = { exportFor = it }, onDelete = { confirmDelete = it },
                onGenerate = { showGen = true }, onImport = { showImport = true }, busy = loading)
        }
    }

    if (showGen) {
        // Name and kind are remembered inside the if, so they are dropped when the dialog closes.
        // Each opening starts with an empty name and ED25519.
        var name by remember { mutableStateOf("") }
        var kind by remember { mutableStateOf(KeyKind.ED25519) }
        // Generate forwards the name exactly as typed, including an empty one. The dialog is
        // closed before the callback runs.
        AlertDialog(
            onDismissRequest = { showGen = false },
            confirmButton = { TextButton(onClick = { showGen = false; onGenerate(name, kind) }) { Text("Generate") } },
            dismissButton = { TextButton(onClick = { showGen = false }) { Text("Cancel") } },
            title = { Text("Generate a key") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    OutlinedTextField(value = name, onValueChange = { name = it }, label = { Text("Key name") }, singleLine = true)
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // There is one chip for each KeyKind value. Selection compares against the
                        // current kind, so exactly one chip shows as selected.
                        for (k in KeyKind.values()) {
                            FilterChip(selected = kind == k, onClick = { kind = k }, label = { Text(k.label) })
                        }
                    }
                    Text("Ed25519 is the best choice for modern servers. RSA for very old gear.", style = MaterialTheme.typography.bodySmall)
                }
            },
        )
    }

    if (showImport) {
        var name by remember { mutableStateOf("") }
        // Re-seeded whenever a new key file has been read in
        var text by remember(importedText) { mutableStateOf(importedText ?: "") }
        var pass by remember { mutableStateOf("") }
        // On confirm, an empty passphrase is sent as null: "" becomes null, while "abc" stays
        // "abc". The key text is forwarded exactly as pasted or loaded.
        AlertDialog(
            onDismissRequest = { showImport = false },
            confirmButton = { TextButton(onClick = { onImport(name, text, pass.ifEmpty { null }); showImport = false }) { Text("Import") } },
            dismissButton = { TextButton(onClick = { showImport = false }) { Text("Cancel") } },
            title = { Text("Import a key") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(value = name, onValueChange = { name = it }, label = { Text("Key name") }, singleLine = true)
                    OutlinedTextField(
                        value = text,
                        onValueChange = { text = it },
                        textStyle = LocalTextStyle.current.copy(fontSize = 11.sp, fontFamily = FontFamily.Monospace),
                        label = { Text("Paste OpenSSH private key") },
                        singleLine = false,
                        maxLines = 6,
                        minLines = 3,
                    )
                    OutlinedTextField(value = pass, onValueChange = { pass = it }, label = { Text("Passphrase (if encrypted)") }, visualTransformation = PasswordVisualTransformation(), singleLine = true)
                    // Closes the dialog before asking the caller to pick a file. Because name and
                    // pass are remembered inside the if, anything typed into them is lost. The
                    // file's content comes back through importedText, which reopens the dialog
                    // through the effect above.
                    TextButton(onClick = { showImport = false; onImportFile() }) { Text("Choose a key file…") }
                }
            },
        )
    }

    // The key in exportFor is captured as k, so the confirm still refers to it after exportFor is
    // cleared. The passphrase state lasts only while this dialog is shown.
    exportFor?.let { k ->
        var pass by remember { mutableStateOf("") }
        // Save follows the same rule as import: an empty passphrase becomes null before onExport
        // is called.
        AlertDialog(
            onDismissRequest = { exportFor = null },
            confirmButton = { TextButton(onClick = { exportFor = null; onExport(k, pass.ifEmpty { null }) }) { Text("Save") } },
            dismissButton = { TextButton(onClick = { exportFor = null }) { Text("Cancel") } },
            title = { Text("Export ${k.name}") },
            text = {
                Column {
                    Text("Saves the private key as an OpenSSH file you choose. Add a passphrase to protect the file.")
                    OutlinedTextField(value = pass, onValueChange = { pass = it }, label = { Text("Passphrase (optional)") }, visualTransformation = PasswordVisualTransformation(), singleLine = true)
                }
            },
        )
    }

    // onDelete is called only from this confirm button. Dismissing the dialog or pressing Cancel
    // clears confirmDelete without deleting.
    confirmDelete?.let { k ->
        AlertDialog(
            onDismissRequest = { confirmDelete = null },
            confirmButton = { TextButton(onClick = { confirmDelete = null; onDelete(k) }) { Text("Delete") } },
            dismissButton = { TextButton(onClick = { confirmDelete = null }) { Text("Cancel") } },
            title = { Text("Delete ${k.name}?") },
            text = { Text("The key will be removed from the app.") },
        )
    }
}
