/*
 * Draws one key entry as a card: a title row with the name and a type badge, then the fingerprint
 * and the public key text, then a row of actions. Copy calls the supplied callback at once. Export
 * and delete only write the entry into the caller's shared MutableState holders, so any follow-up
 * has to come from code that reads those holders.
 */
package com.telvovel.ezcrt.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.FileDownload
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telvovel.ezcrt.data.KeyEntry

@Composable
fun KeyCard(
    entry: KeyEntry,
    onCopyPublic: (KeyEntry) -> Unit,
    exportFor: MutableState<KeyEntry?>,
    confirmDelete: MutableState<KeyEntry?>
) {
    Column(
        modifier = Modifier.padding(14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // The 1f weight gives the name all width the badge leaves free, which keeps the badge
            // at the row's end.
            Text(
                entry.name,
                modifier = Modifier.weight(1f),
                fontWeight = FontWeight.SemiBold
            )
            // Strips only a leading "ssh-", so "ssh-ed25519" becomes "ED25519", while
            // "ecdsa-sha2-nistp256" has no such prefix and is only upper-cased.
            ProtoBadge(entry.type.removePrefix("ssh-").uppercase())
        }
        // Cut to one line with an ellipsis, so a long fingerprint never grows the card.
        Text(
            entry.fingerprint,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp,
            fontFamily = FontFamily.Monospace,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        // The full public line can be long, so at most two lines are shown; the copy action still
        // passes the whole entry.
        Text(
            entry.publicLine,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 11.sp,
            fontFamily = FontFamily.Monospace,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
        )
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            TextButton(
                onClick = {
                    onCopyPublic(entry)
                }
            ) {
                Icon(Icons.Default.ContentCopy, null, modifier = Modifier.size(14.dp))
                Spacer(Modifier.width(4.dp)); Text("Копировать pub")
            }
            TextButton(
                onClick = {
                    exportFor.value = entry
                }
            ) {
                Icon(Icons.Default.FileDownload, null, modifier = Modifier.size(14.dp))
                Spacer(Modifier.width(4.dp)); Text("Экспорт")
            }
            // The weighted spacer takes the leftover width and pushes the delete icon to the far
            // end of the row.
            Spacer(Modifier.weight(1f))
            IconButton(
                onClick = {
                    confirmDelete.value  = entry
                }
            ) {
                Icon(Icons.Outlined.DeleteOutline, null, tint = MaterialTheme.colorScheme.error)
            }

        }
    }
}
