package com.telvovel.ezcrt.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.telvovel.ezcrt.data.HostEntry

/** Item content for the host list: shows the host at [index] as a [HostRow]. */
fun hostItemContent(
    items: List<HostEntry>,
    onConnect: (HostEntry) -> Unit,
    onEdit: (HostEntry) -> Unit,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val entry = items[index]
    val connect = remember(onConnect, entry) { { onConnect(entry) } }
    val edit = remember(onEdit, entry) { { onEdit(entry) } }
    HostRow(
        entry = entry,
        onConnect = connect,
        onEdit = edit,
    )
}
