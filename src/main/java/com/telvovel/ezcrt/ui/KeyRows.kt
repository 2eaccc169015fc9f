package com.telvovel.ezcrt.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.telvovel.ezcrt.data.KeyEntry

/** A screen body under its top bar: the busy indicator, then [status] as the status line, then [content]. */
@Composable
fun ScreenScaffold(padding: PaddingValues, loading: Boolean, status: String?, content: @Composable () -> Unit) {
    Column(Modifier.padding(padding).fillMaxSize()) {
        if (loading) LinearProgressIndicator(Modifier.fillMaxWidth())
        status?.let { Text(it, Modifier.padding(horizontal = 16.dp, vertical = 6.dp), color = EzTeal) }
        content()
    }
}

/** The key list: the Generate / Import buttons, then one card per key. */
@Composable
fun KeyList(
    keys: List<KeyEntry>,
    onCopyPublic: (KeyEntry) -> Unit,
    onExport: (KeyEntry) -> Unit,
    onDelete: (KeyEntry) -> Unit,
    onGenerate: () -> Unit,
    onImport: () -> Unit,
    busy: Boolean,
) {
    // The cards and buttons mark what was tapped in these states; each mark is handed on once.
    val exportFor = remember { mutableStateOf<KeyEntry?>(null) }
    val confirmDelete = remember { mutableStateOf<KeyEntry?>(null) }
    val showGen = remember { mutableStateOf(false) }
    val showImport = remember { mutableStateOf(false) }
    LaunchedEffect(exportFor.value) { exportFor.value?.let { exportFor.value = null; onExport(it) } }
    LaunchedEffect(confirmDelete.value) { confirmDelete.value?.let { confirmDelete.value = null; onDelete(it) } }
    LaunchedEffect(showGen.value) { if (showGen.value) { showGen.value = false; onGenerate() } }
    LaunchedEffect(showImport.value) { if (showImport.value) { showImport.value = false; onImport() } }

    val buttons = KeyActionButtons(busy, showGen, showImport)
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item { buttons(this) }
        if (keys.isEmpty()) item { HintText("No keys yet. Generate one, or import an OpenSSH private key.")(this) }
        items(keys.size, key = KeyAtIndex({ it.id }, keys), contentType = ContentTypeAtIndex(NullContentType, keys)) { i ->
            Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainer)) {
                KeyCard(keys[i], onCopyPublic, exportFor, confirmDelete)
            }
        }
    }
}
