/*
 * Composes whichever screen the shared screen state names, and wires each screen's callbacks to
 * the session manager, the store, the two file launchers and the MutableState fields passed in.
 * Navigation is only an assignment to screen.value, which recomposes invoke and switches the
 * branch. Callbacks also write dialog and progress state, such as serialDevices, keyBusy and
 * exportPending. Each callback is wrapped in remember, keyed on the objects it captures, so a
 * screen gets the same lambda instance across recompositions. Key generation and import run as
 * coroutines in scope, and keyBusy is set before each launch.
 */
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

/**
 * All state comes from outside, so this class owns none of it. State fields are only read here,
 * while the MutableState fields are also written by the callbacks below.
 */
class RootScreens(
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
    private val serialDevices: MutableState<List<UsbSerialDevice>?>,
    private val keys: State<List<KeyEntry>>,
    private val keyBusy: MutableState<Boolean>,
    private val keyMsg: MutableState<String?>,
    private val importedText: MutableState<String?>,
    private val exportPending: MutableState<Pair<KeyEntry, String?>?>,
    private val settings: State<AppSettings>,
    private val activeId: State<String?>,
    private val secondId: State<String?>,
    private val tick: State<Long>
) {
  @Composable
  operator fun invoke() {
    // cur is captured once, so the Edit branch can read its hostId through a smart cast.
    when (val cur = screen.value) {
      Screen.Home -> HomeScreen(hosts.value, tabs.value.size, remember(manager) {
        // This is rebuilt only when manager changes, and it is given telnetConfirm and screen
        // along with manager.
        hostConnectAction(manager, telnetConfirm, screen)
      }, remember {
        { h: HostEntry? -> screen.value = Screen.Edit(h?.id) }
      }, remember(manager) {
        { manager.openLocal(); screen.value = Screen.Terminal; Unit }
      }, remember(activity) {
        {
          // Each tap lists the attached USB serial devices afresh and stores that list, replacing
          // any earlier result.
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
        // The saved-password flag is true only for an existing host with a stored password; for a
        // new host the store is not queried.
        HostEditorScreen(existing, keys.value, existing != null && store.savedPassword(existing.id) != null, remember(store) {
          { host: HostEntry, password: String? ->
            store.saveHost(host, password)
            // Save and delete both leave the editor for Home; Cancel does the same without
            // touching the store.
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
          // keyBusy is raised synchronously, before the coroutine starts, and the coroutine
          // receives keyMsg and keyBusy as MutableStates.
          scope.launch { runKeyGeneration(store, name, kind, keyMsg, keyBusy) }
          Unit
        }
      }, remember(scope, store) {
        { name: String, text: String, passphrase: String? ->
          importedText.value = null
          keyBusy.value = true
          // As with generation, keyBusy is raised before the launch, and importedText has just
          // been cleared so text loaded from a file is not passed to KeysScreen again after this
          // import.
          scope.launch { runKeyImport(store, name, text, passphrase, keyMsg, keyBusy) }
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
          // For example, a key named "my key!" suggests "my_key__id": the space and the
          // exclamation mark each become an underscore, and then "_id" is appended.
          Unit
        }
      }, remember(store) {
        { key: KeyEntry -> store.deleteKey(key.id); Unit }
      }, remember {
        { screen.value = Screen.Home }
      })
      // The host-key count is read from the store during composition, so it is current only as of
      // the last recomposition.
      Screen.Settings -> SettingsScreen(settings.value, store.hostKeys.all().size, remember(store) {
        settingsUpdater(store)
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
      // The theme is looked up from settings.themeId on every composition, and tick is passed
      // through so that a change to it recomposes the terminal screen.
      Screen.Terminal -> TerminalScreen(tabs.value, activeId.value, secondId.value, wide, settings.value.splitPanes, TermTheme.byId(settings.value.themeId), settings.value.fontSp, tick.value, remember(manager, activity, store) {
        rootTerminalActions(manager, screen, activity, store)
      })
    }
  }
}
