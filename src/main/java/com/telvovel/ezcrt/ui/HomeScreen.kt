package com.telvovel.ezcrt.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telvovel.ezcrt.data.HostEntry
import com.telvovel.ezcrt.data.HostProto

/** The start screen: the saved hosts by title and the ways into every other screen. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun HomeScreen(
    hosts: List<HostEntry>,
    tabCount: Int,
    onConnect: (HostEntry) -> Unit,
    onEdit: (HostEntry?) -> Unit,
    onLocal: () -> Unit,
    onSerial: () -> Unit,
    onKeys: () -> Unit,
    onSettings: () -> Unit,
    onTerminal: () -> Unit,
) {
    val sorted = remember(hosts) { hosts.sortedWith(HostTitleComparator()) }
    Column(Modifier.fillMaxSize().systemBarsPadding().padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("EzCrt", color = EzTeal, fontSize = 28.sp, fontWeight = FontWeight.Bold)
        Text(TAGLINE, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = { onEdit(null) }) { Text("New host") }
            FilledTonalButton(onClick = onLocal) { Text("Local shell") }
            FilledTonalButton(onClick = onSerial) { Text("Serial") }
            OutlinedButton(onClick = onKeys) { Text("Keys") }
            OutlinedButton(onClick = onSettings) { Text("Settings") }
            if (tabCount > 0) Button(onClick = onTerminal) { Text("Open tabs ($tabCount)") }
        }
        Text("Saved hosts", style = MaterialTheme.typography.titleSmall)
        if (sorted.isEmpty()) {
            Text("No saved hosts yet. Tap New host to add one.", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        LazyColumn(Modifier.fillMaxWidth().weight(1f)) {
            items(sorted.size, key = { sorted[it].id }, itemContent = hostItemContent(sorted, onConnect, onEdit))
        }
    }
}

/** One saved host: tap to connect, the pencil to edit. */
@Composable
fun HostRow(entry: HostEntry, onConnect: () -> Unit, onEdit: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).clickable(onClick = onConnect)
            .padding(start = 10.dp, top = 6.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(10.dp).clip(CircleShape).background(Color(entry.color)))
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(entry.title, fontWeight = FontWeight.SemiBold)
            Text(entry.address, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
        }
        ProtoBadge(entry.proto.name, warn = entry.proto == HostProto.TELNET)
        IconButton(onClick = onEdit) { Icon(Icons.Filled.Edit, contentDescription = "Edit ${entry.title}") }
    }
}

/** A small label chip; [warn] draws it in the alarm colour. */
@Composable
fun ProtoBadge(text: String, warn: Boolean = false) {
    val color = if (warn) EzRed else EzTeal
    Text(
        text,
        Modifier.clip(RoundedCornerShape(6.dp)).background(color.copy(alpha = 0.18f)).padding(horizontal = 6.dp, vertical = 1.dp),
        color = color, fontSize = 10.sp, fontWeight = FontWeight.Bold,
    )
}
