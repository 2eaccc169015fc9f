/*
 * Renders the terminal workspace in Compose: a scrollable tab strip with copy, paste and menu
 * controls, a warning banner for unencrypted tabs, one or two AndroidView-hosted TerminalView
 * panes, and an extra-keys bar. TerminalScreen works out which tab is focused and, when the layout
 * is split, which second tab is shown. It tracks which of the two panes is active through
 * secondFocused. Each TerminalPane records its view in a map keyed by tab id, so copy, paste and
 * extra-key input reach the active pane's view. All panes and the bar share one Modifiers object,
 * and user intents leave through TerminalActions callbacks.
 */
package com.telvovel.ezcrt.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ContentPaste
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.telvovel.ezcrt.core.session.Protocol
import com.telvovel.ezcrt.core.session.TermSession
import com.telvovel.ezcrt.core.term.TermKey
import com.telvovel.ezcrt.core.term.TermTheme
import com.telvovel.ezcrt.service.Tab

/**
 * The terminal workspace: a tab strip, one or two terminal panes and an
 * extra-keys bar.
 */
@Composable
fun TerminalScreen(
    tabs: List<Tab>,
    activeId: String?,
    secondId: String?,
    wide: Boolean,
    dualPane: Boolean,
    theme: TermTheme,
    fontSp: Float,
    tick: Long,
    actions: TerminalActions,
    showKeyboard: Boolean = true,
) {
    // Falls back to the last tab when activeId is null or matches no tab, so focused is null only
    // when tabs is empty.
    val focused = tabs.firstOrNull { it.id == activeId } ?: tabs.lastOrNull()
    // Split needs dual-pane mode and at least two tabs.
    val splitEligible = dualPane && tabs.size >= 2
    // Splitting also needs wide; for example, dualPane with three tabs on a narrow layout still
    // shows a single pane.
    val isSplit = wide && splitEligible
    // Prefers secondId but never reuses the focused tab; with tabs A, B, C, activeId A and
    // secondId A, the lookup falls through to B.
    val second = if (!isSplit) null
        else tabs.firstOrNull { it.id == secondId && it.id != focused?.id }
            ?: tabs.firstOrNull { it.id != focused?.id }
    // One modifier set shared by every pane.
    val modifiers = remember { Modifiers() }

    // Says whether the right-hand pane is the active one; focusedView and paneTab check isSplit
    // first, so a stale true has no effect in single-pane mode.
    var secondFocused by remember { mutableStateOf(false) }

    // Filled by each TerminalPane's update block, so a tab has an entry only after its pane has
    // been composed at least once.
    val views = remember { mutableMapOf<String, TerminalView>() }
    // Resolves the same tab as paneTab and returns null when that tab's view has not been
    // registered yet.
    fun focusedView(): TerminalView? {
        val t = if (isSplit && secondFocused) second else focused
        return t?.let { views[it.id] }
    }

    var menuOpen by remember { mutableStateOf(false) }
    var infoTab by remember { mutableStateOf<Tab?>(null) }
    // Set by whichever pane last reported a selection change; it only decides whether the COPY
    // button is shown.
    var hasSelection by remember { mutableStateOf(false) }

    // The tab that the overflow menu acts on: the second tab when the right pane is active,
    // otherwise the focused one.
    val paneTab = if (isSplit && secondFocused) second else focused

    Column(Modifier.fillMaxSize().background(Color(theme.bg)).systemBarsPadding().imePadding()) {
        // --- Tab strip ---
        Row(
            Modifier.fillMaxWidth().background(EzDeep)
                .padding(horizontal = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = actions::home) {
                Icon(Icons.Filled.Home, contentDescription = "Home", tint = EzTeal)
            }
            // Weight 1 lets the chip row take the width left between the fixed buttons and scroll
            // sideways when the chips overflow.
            Row(Modifier.weight(1f).horizontalScroll(rememberScrollState()),
                verticalAlignment = Alignment.CenterVertically) {
                for (t in tabs) {
                    // Including tick in the key makes a change of tick rebuild every chip.
                    key(t.id, tick) {
                        val isFocused = t.id == focused?.id
                        val isSecond = t.id == second?.id
                        // While the right pane is active, tapping a chip puts that tab in the
                        // second pane instead of changing the focused tab.
                        TabChip(t, isFocused, isSecond,
                            onClick = {
                                if (isSplit && secondFocused) actions.setSecond(t.id) else actions.select(t.id)
                            },
                            onClose = { actions.close(t.id) })
                    }
                }
            }
            if (hasSelection) {
                // The selection is cleared even when selectedText returns null, so the button
                // always dismisses the selection.
                TextButton(onClick = {
                    focusedView()?.let { v -> v.selectedText()?.let { actions.copy(it) }; v.clearSelection() }
                }) { Text("COPY", color = EzTeal, fontWeight = FontWeight.SemiBold) }
            }
            // Nothing is pasted when pasteText returns null or when no view is registered for the
            // active tab.
            IconButton(onClick = { actions.pasteText()?.let { focusedView()?.paste(it) } }) {
                Icon(Icons.Filled.ContentPaste, contentDescription = "Paste", tint = EzTeal)
            }
            Box {
                IconButton(onClick = { menuOpen = true }) {
                    Icon(Icons.Filled.MoreVert, contentDescription = "More", tint = EzTeal)
                }
                DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                    // Reads paneTab into a local, so every item's click handler acts on the tab
                    // that was active when the menu was composed.
                    val t = paneTab
                    if (t != null) {
                        DropdownMenuItem(text = { Text("Session info") }, onClick = {
                            menuOpen = false; infoTab = t
                        })
                        DropdownMenuItem(text = { Text("Copy screen text") }, onClick = {
                            menuOpen = false
                            actions.copy(t.session.emulator.screenText())
                        })
                        // BREAK is offered only for serial sessions.
                        if (t.protocol == Protocol.SERIAL) {
                            DropdownMenuItem(text = { Text("Send BREAK") }, onClick = {
                                menuOpen = false; actions.sendBreak(t)
                            })
                        }
                        // Reconnect appears only for tabs that have a hostId and whose session is
                        // no longer alive.
                        if (t.hostId != null && !t.session.isAlive) {
                            DropdownMenuItem(text = { Text("Reconnect") }, onClick = {
                                menuOpen = false; actions.reconnect(t)
                            })
                        }
                        DropdownMenuItem(text = { Text("Close tab") }, onClick = {
                            menuOpen = false; actions.close(t.id)
                        })
                    }
                }
            }
        }

        // Banner if any visible tab is unencrypted (telnet)
        val anyUnenc = (focused?.unencrypted == true) || (second?.unencrypted == true)
        if (anyUnenc) {
            Text(
                "⚠ Telnet session is UNENCRYPTED — don't type passwords you use elsewhere.",
                Modifier.fillMaxWidth().background(EzRed.copy(alpha = 0.85f))
                    .padding(horizontal = 12.dp, vertical = 3.dp),
                color = Color.White, fontSize = 12.sp,
            )
        }

        // --- TERMINAL view (single, or split into two standalone panes) ---
        Row(Modifier.weight(1f).fillMaxWidth(), verticalAlignment = Alignment.Top) {
            // The focused tab comes first and the second tab second; when not split, second is
            // null and only one pane is built.
            val panes = listOfNotNull(focused, second)
            panes.forEachIndexed { idx, t ->
                val active = if (isSplit) ((idx == 1) == secondFocused) else true
                Box(Modifier.weight(1f).fillMaxHeight().then(
                    if (isSplit) Modifier.border(1.dp, if (active) EzTeal.copy(alpha = 0.7f) else Color(0xFF1F2937))
                    else Modifier
                )) {
                    // Only the first pane may raise the keyboard.
                    TerminalPane(t.session, theme, fontSp, modifiers, active, views, t.id,
                        onFocusTap = { secondFocused = (idx == 1) },
                        onFontChange = actions::fontChanged,
                        onSelection = { hasSelection = it },
                        showKeyboard = showKeyboard && idx == 0)
                }
                // Draws a 2dp divider after the left pane only when split.
                if (isSplit && idx == 0) Spacer(Modifier.width(2.dp).fillMaxHeight().background(Color(0xFF334155)))
            }
        }

        // --- EXTRA KEYS bar — drives the ACTIVE pane ---
        ExtraKeys(modifiers,
            onKey = { k -> focusedView()?.sendKey(k) },
            onText = { s -> focusedView()?.sendText(s) })
    }

    // Holds the tab captured from the menu, so the dialog keeps describing that tab even if the
    // active pane changes while it is open.
    infoTab?.let { t ->
        AlertDialog(
            onDismissRequest = { infoTab = null },
            confirmButton = { TextButton(onClick = { infoTab = null }) { Text("OK") } },
            title = { Text(t.session.title) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Shows the state name in lower case and appends " — " plus the error only
                    // when the error is non-null.
                    Text("State: ${t.session.state.name.lowercase()}${t.session.error?.let { " — $it" } ?: ""}")
                    Text("Size: ${t.session.emulator.columns}×${t.session.emulator.rows}")
                    // Each string from the transport's describe() becomes its own monospace line.
                    t.session.transport.describe().forEach {
                        Text(it, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
                    }
                }
            })
    }
}

/**
 * Draws one tab chip with a status dot, the session title, an unencrypted badge when it applies,
 * and a close button; the focused and secondary flags only change its colours and weight.
 */
@Composable
private fun TabChip(
    t: Tab, focused: Boolean, secondary: Boolean,
    onClick: () -> Unit, onClose: () -> Unit,
) {
    val alive = t.session.isAlive
    // The focused chip gets the lighter fill, a chip shown in the second pane gets a darker fill,
    // and other chips stay transparent.
    val bg = when {
        focused -> Color(0xFF1E293B)
        secondary -> Color(0xFF172033)
        else -> Color.Transparent
    }
    Row(
        Modifier.padding(horizontal = 3.dp, vertical = 6.dp)
            .clip(RoundedCornerShape(10.dp)).background(bg)
            .clickable(onClick = onClick)
            .padding(start = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier.size(8.dp).clip(RoundedCornerShape(4.dp))
                .background(Color(if (alive) t.color else 0xFF64748B)),
        )
        Spacer(Modifier.width(6.dp))
        Text(
            t.session.title,
            color = if (alive) Color.White else Color(0xFF94A3B8),
            fontSize = 13.sp,
            fontWeight = if (focused) FontWeight.SemiBold else FontWeight.Normal,
            maxLines = 1, overflow = TextOverflow.Ellipsis,
            modifier = Modifier.widthIn(max = 150.dp),
        )
        // Adds the badge inside the chip, next to the title, for unencrypted tabs.
        if (t.unencrypted) { Spacer(Modifier.width(4.dp)); ProtoBadge("UNENCRYPTED", true) }
        IconButton(onClick = onClose, modifier = Modifier.size(28.dp)) {
            Icon(Icons.Filled.Close, contentDescription = "Close", tint = Color(0xFF94A3B8),
                modifier = Modifier.size(16.dp))
        }
    }
}

/**
 * Hosts a TerminalView through AndroidView. The factory builds the view once, and update pushes
 * the current session, theme, callbacks and focus on every recomposition, then records the view
 * under the tab id.
 */
@Composable
private fun TerminalPane(
    session: TermSession, theme: TermTheme, fontSp: Float,
    modifiers: Modifiers, focusedPane: Boolean,
    views: MutableMap<String, TerminalView>, id: String,
    onFocusTap: () -> Unit, onFontChange: (Float) -> Unit,
    onSelection: (Boolean) -> Unit, showKeyboard: Boolean,
) {
    AndroidView(
        factory = { ctx -> TerminalView(ctx, modifiers).also { v -> if (showKeyboard) v.post { v.showKeyboard() } } },
        modifier = Modifier.fillMaxSize(),
        update = { v ->
            v.session = session
            v.theme = theme
            if (v.fontSp != fontSp) v.fontSp = fontSp
            v.focusedPane = focusedPane
            v.onFocusTap = onFocusTap
            v.onFontChange = onFontChange
            v.onSelection = onSelection
            views[id] = v
            if (focusedPane && !v.hasFocus()) v.requestFocus()
        },
    )
}

/** One-row extra keys: ESC CTRL ALT TAB arrows HOME END PGUP PGDN | - / ~.
 *  CTRL/ALT toggle the shared modifier state. */
@Composable
fun ExtraKeys(modifiers: Modifiers, onKey: (TermKey) -> Unit, onText: (String) -> Unit) {
    var refresh by remember { mutableIntStateOf(0) } // forces re-render on toggle
    // Redraw when the modifier state changes elsewhere.
    DisposableEffect(modifiers) {
        // onChange holds a single callback, so the most recently attached ExtraKeys receives
        // changes; clearing it on dispose drops the reference to the removed bar.
        modifiers.onChange = { refresh++ }
        onDispose { modifiers.onChange = null }
    }
    // Keying the row on refresh rebuilds every key, so the CTRL and ALT highlights reread the
    // current modifier fields.
    key(refresh) {
        Row(
            Modifier.fillMaxWidth().background(EzDeep).horizontalScroll(rememberScrollState())
                .padding(4.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top,
        ) {
            XKey("ESC") { onKey(TermKey.ESC) }
            // Flips the shared flag and bumps refresh directly, so the highlight updates from this
            // tap.
            XKey("CTRL", modifiers.ctrl) { modifiers.ctrl = !modifiers.ctrl; refresh++ }
            XKey("ALT", modifiers.alt) { modifiers.alt = !modifiers.alt; refresh++ }
            XKey("TAB") { onKey(TermKey.TAB) }
            XKey("←") { onKey(TermKey.LEFT) }
            XKey("↑") { onKey(TermKey.UP) }
            XKey("↓") { onKey(TermKey.DOWN) }
            XKey("→") { onKey(TermKey.RIGHT) }
            XKey("HOME") { onKey(TermKey.HOME) }
            XKey("END") { onKey(TermKey.END) }
            XKey("PGUP") { onKey(TermKey.PAGE_UP) }
            XKey("PGDN") { onKey(TermKey.PAGE_DOWN) }
            // These symbols are sent as literal text through onText, not as TermKey codes.
            for (s in listOf("|", "-", "/", "~")) XKey(s) { onText(s) }
        }
    }
}

@Composable
private fun XKey(label: String, active: Boolean = false, onClick: () -> Unit) {
    // Draws one rounded key; active fills it with the accent colour, and the minimum size of 44 by
    // 38 dp keeps short labels easy to tap.
    Box(
        Modifier.clip(RoundedCornerShape(8.dp))
            .background(if (active) EzTeal else Color(0xFF1E293B))
            .clickable(onClick = onClick)
            .defaultMinSize(minWidth = 44.dp, minHeight = 38.dp)
            .padding(horizontal = 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The label is dark on an active key and light on an inactive one, so it stays readable
        // against either background.
        Text(label, color = Color(if (active) 0xFF00201C else 0xFFE2E8F0),
            fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
            fontFamily = FontFamily.Monospace)
    }
}
