package com.telvovel.ezcrt.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.telvovel.ezcrt.core.ssh.KeyKind
import com.telvovel.ezcrt.core.term.TermTheme
import com.telvovel.ezcrt.data.AppSettings
import com.telvovel.ezcrt.data.HostEntry
import com.telvovel.ezcrt.data.KeyEntry
import com.telvovel.ezcrt.data.Store
import com.telvovel.ezcrt.serial.UsbSerial
import com.telvovel.ezcrt.serial.UsbSerialDevice
import com.telvovel.ezcrt.service.SessionManager
import com.telvovel.ezcrt.service.Tab
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class MainActivityRoot7(
    private val manager: SessionManager,
    private val activity: MainActivity,
    private val store: Store,
    private val scope: CoroutineScope,
    private val openFile: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val saveFile: ManagedActivityResultLauncher<String, Uri?>,
    private val wide: Boolean,
    private val screen: MutableState<Screen>,
    private val hosts: State<List<HostEntry>>,
    private val tabs: State<List<Tab>>,
    private val telnetConfirm: MutableState<HostEntry?>,
    private val serialDevices: MutableState<List<UsbSerialDevice>>,
    private val keys: State<List<KeyEntry>>,
    private val keyBusy: MutableState<Boolean>,
    private val keyMsg: MutableState<String>,
    private val importedText: MutableState<String?>,
    private val exportPending: MutableState<Pair<KeyEntry, String?>?>,
    private val settings: State<AppSettings>,
    private val activeId: State<String?>,
    private val secondId: State<String?>,
    private val tick: State<Long>
) {
  @Composable
  operator fun invoke() {
    when (val cur = screen.value) {
      Screen.Home -> HomeScreen(hosts.value, tabs.value.size, remember(manager) {
        { entry: HostEntry ->
          when (entry.protocol) {
            Protocol.TELNET -> {
              // Telnet sends its traffic unencrypted, so a host without the skip flag is parked in
              // telnetConfirm and only opens after the user confirms.
              if (entry.skipTelnetWarning) manager.openTelnet(entry)
              else telnetConfirm.value = entry
            }
            else -> {
              manager.open(entry)
              screen.value = Screen.Terminal
            }
          }
          // The explicit Unit makes the when a statement, so a branch that is an assignment need
          // not yield a value.
          Unit
        }
      }, remember {
        { h: HostEntry? -> screen.value = Screen.Edit(h?.id) }
      }, remember(manager) {
        { manager.openLocal(); screen.value = Screen.Terminal; Unit }
      }, remember(activity) {
        {
          serialDevices.value = UsbSerial.list(activity)
          Unit
        }
      }, remember {
        { screen.value = Screen.Keys }
      }, remember {
        { screen.value = Screen.Settings }
      }, remember {
        { screen.value = Screen.Terminal }
      })
      is Screen.Edit -> {
        // A null hostId means a new host, so existing is null and the editor opens empty with no
        // saved-password flag.
        val existing = hosts.value.firstOrNull { it.id == cur.hostId }
        HostEditorScreen(existing, keys.value, existing != null && store.savedPassword(existing.id) != null, remember(store) {
          { host: HostEntry, password: String? ->
            store.saveHost(host, password)
            screen.value = Screen.Home
            Unit
          }
        }, remember(store) {
          { host: HostEntry ->
            store.deleteHost(host.id)
            screen.value = Screen.Home
            Unit
          }
        }, remember {
          { screen.value = Screen.Home }
        }, remember {
          { screen.value = Screen.Keys }
        })
      }
      // Keying remember on scope and store keeps the same lambda across recompositions and
      // rebuilds it only when either changes.
      Screen.Keys -> KeysScreen(keys.value, keyBusy.value, keyMsg.value, remember(scope, store) {
        { name: String, kind: KeyKind ->
          keyBusy.value = true
          scope.launch {
            // Every Exception becomes a message, so the busy flag below is always cleared after
            // generation finishes or fails.
            keyMsg.value = try {
              store.generateKey(name, kind)
              "Key created"
            } catch (e: Exception) {
              "Key generation failed: ${e.message}"
            }
            keyBusy.value = false
          }
          Unit
        }
      }, remember(scope, store) {
        { name: String, text: String, passphrase: String? ->
          importedText.value = null
          keyBusy.value = true
          scope.launch {
            keyMsg.value = try {
              store.importKey(name, text, passphrase)
              "Key imported"
            } catch (e: Exception) {
              "Key import failed: ${e.message}"
            }
            keyBusy.value = false
          }
          Unit
        }
      }, remember(openFile) {
        {
          // Any MIME type is accepted, so the picker does not filter files by type.
          openFile.launch(arrayOf("*/*"))
          Unit
        }
      }, importedText.value, remember(activity) {
        { key: KeyEntry -> activity.copy(key.publicLine, "Public key"); Unit }
      }, remember(saveFile) {
        { key: KeyEntry, passphrase: String? ->
          exportPending.value = key to passphrase
          // suggested file name: key name with unsafe characters replaced
          saveFile.launch("${key.name.replace(Regex("[^A-Za-z0-9._-]"), "_")}_id")
          Unit
        }
      }, remember(store) {
        { key: KeyEntry -> store.deleteKey(key.id); Unit }
      }, remember {
        { screen.value = Screen.Home }
      })
      Screen.Settings -> SettingsScreen(settings.value, store.hostKeys.all().size, remember(store) {
        store::saveSetting
      }, remember(store) {
        {
          // Remove each stored host key one by one, then return to Settings so the count above is
          // read again.
          store.hostKeys.all().keys.forEach { store.hostKeys.remove(it) }
          screen.value = Screen.Settings
        }
      }, remember {
        { screen.value = Screen.Home }
      })
      Screen.Terminal -> TerminalScreen(tabs.value, activeId.value, secondId.value, wide, settings.value.splitPanes, TermTheme.byId(settings.value.themeId), settings.value.fontSp, tick.value, object : TerminalActions {
        override fun home() {
          screen.value = Screen.Home
        }

        override fun newLocal() {
          manager.openLocal()
        }

        override fun newHost() {
          screen.value = Screen.Home
        }

        override fun copyVisible() {
          // With no active session, an empty string is copied.
          val text = manager.activeSession.value?.visibleText().orEmpty()
          activity.copy(text, "terminal output")
        }

        override fun selectAll() {
          val all = manager.activeSession.value?.allText().orEmpty()
          activity.copy(all, "scrollback")
        }

        override fun paste() {
          val s = manager.activeSession.value
          // The clipboard is read first; text is sent only when both a session and clipboard text
          // exist.
          val text = activity.pasteText()
          if (s != null && text != null) s.sendText(text)
        }

        override fun close(id: String) {
          manager.closeTab(id)
        }

        override fun activate(id: String) {
          manager.setActive(id)
        }

        override fun setSplit(on: Boolean) {
          // Copy the current settings so that only splitPanes changes and every other field keeps
          // its stored value.
          store.saveSetting(store.settings.value.copy(splitPanes = on))
        }
      })
    }
  }
}
