/*
 * Hosts the app's whole Compose UI in one activity and gates it behind a device-lock prompt.
 * onCreate marks the UI locked on a cold start when the lock setting is on, onStop records when
 * the app went to background, and onStart re-locks after a long absence and prompts whenever it is
 * locked. Root collects the store and session flows into Compose state and keeps per-screen UI
 * state in remembered holders, then hands both to RootScreens. While locked, Root shows only an
 * unlock button; otherwise it draws dialogs for session prompts, telnet confirmation and serial
 * device choice on top of the layout.
 */
package com.telvovel.ezcrt.ui

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.view.WindowManager
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.neverEqualPolicy
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.telvovel.ezcrt.EzCrtApp
import com.telvovel.ezcrt.data.HostEntry
import com.telvovel.ezcrt.data.KeyEntry
import com.telvovel.ezcrt.serial.UsbSerial
import com.telvovel.ezcrt.serial.UsbSerialDevice
import kotlinx.coroutines.launch

/**
 * Single-activity host. Holds the root screen state and the <b>app-lock</b> gate: when enabled,
 * the UI is hidden behind a biometric/device-credential prompt whenever the app returns from
 * background after more than [LOCK_AFTER_MS].
 */
class MainActivity : FragmentActivity() {

    /**
     * A getter rather than a stored field, so the cast runs on each access and throws
     * ClassCastException if the Application is not EzCrtApp.
     */
    private val app get() = application as EzCrtApp
    /**
     * Zero means no stop has been recorded in this activity instance, so onStart skips the timeout
     * check.
     */
    private var lastStop = 0L
    /**
     * Compose state, so flipping it recomposes Root between the unlock screen and the normal UI.
     */
    private val locked = mutableStateOf(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // onStart runs after this and sees locked already true, so the prompt appears on launch.
        if (app.store.settings.value.lockEnabled) locked.value = true   // cold start already gated
        setContent { EzTheme { Root() } }
    }

    override fun onStart() {
        super.onStart()
        val lock = app.store.settings.value.lockEnabled
        // elapsedRealtime is monotonic and counts time asleep. Example: stop at 1,000,000 and
        // start at 1,400,000 gives 400,000 ms, which is more than 300,000, so the app locks.
        if (lock && lastStop != 0L && SystemClock.elapsedRealtime() - lastStop > LOCK_AFTER_MS) {
            locked.value = true
        }
        // Also re-prompts when the UI is still locked from a cancelled or failed earlier prompt.
        if (locked.value) authenticate()
    }

    override fun onStop() {
        super.onStop()
        lastStop = SystemClock.elapsedRealtime()
    }

    private fun authenticate() {
        val strong = BiometricManager.Authenticators.BIOMETRIC_STRONG
        val deviceCred = BiometricManager.Authenticators.DEVICE_CREDENTIAL
        // From Android 11 a strong biometric or the device credential is accepted; below that, a
        // weak biometric is paired with the credential.
        val authz = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) strong or deviceCred
            else BiometricManager.Authenticators.BIOMETRIC_WEAK or deviceCred
        // With no usable screen lock or biometric, the gate opens instead of locking the user out
        // for good.
        if (BiometricManager.from(this).canAuthenticate(authz) != BiometricManager.BIOMETRIC_SUCCESS) {
            locked.value = false
            Toast.makeText(this, "Set a screen lock on your phone to use Lock EzCrt", Toast.LENGTH_LONG).show()
            return
        }
        // The main executor delivers callbacks on the UI thread, where Compose state is written.
        val prompt = BiometricPrompt(this, ContextCompat.getMainExecutor(this),
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    locked.value = false
                }
                // On cancel/error we stay locked; the tap-to-unlock button re-prompts.
            })
        // No negative button is set, because device credential is among the allowed
        // authenticators.
        prompt.authenticate(BiometricPrompt.PromptInfo.Builder()
            .setTitle("Unlock EzCrt")
            .setAllowedAuthenticators(authz)
            .build())
    }

    /**
     * Android 13 and later show their own clipboard confirmation, so the toast is only shown on
     * older versions.
     */
    fun copy(text: String, label: String = "EzCrt") {
        getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText(label, text))
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
            Toast.makeText(this, "Copied", Toast.LENGTH_SHORT).show()
    }

    @Composable
    private fun Root() {
        val store = app.store
        val sessions = app.sessions

        // collectAsStateWithLifecycle stops collecting while the activity is below STARTED.
        val settings = store.settings.collectAsStateWithLifecycle()
        val hosts = store.hosts.collectAsStateWithLifecycle()
        val keys = store.keys.collectAsStateWithLifecycle()
        val tabs = sessions.tabs.collectAsStateWithLifecycle()
        val active = sessions.active.collectAsStateWithLifecycle()
        val second = sessions.second.collectAsStateWithLifecycle()
        // Only prompts is unwrapped with by; the other flows stay State objects so RootScreens
        // reads them at the point of use.
        val prompts by sessions.prompts.collectAsStateWithLifecycle()
        val tick = sessions.tick.collectAsStateWithLifecycle()

        // Never equal: setting the shown screen again recomposes it (Settings re-reads its host-key count).
        val screen = remember { mutableStateOf<Screen>(Screen.Home, neverEqualPolicy()) }
        // Each nullable holder doubles as a dialog switch: non-null shows the dialog further down,
        // and null hides it.
        val pendingTelnet = remember { mutableStateOf<HostEntry?>(null) }
        val pendingSerialList = remember { mutableStateOf<List<UsbSerialDevice>?>(null) }
        val keyBusy = remember { mutableStateOf(false) }
        val message = remember { mutableStateOf<String?>(null) }
        val importText = remember { mutableStateOf<String?>(null) }
        // Set by the screens before exportKeyLauncher is launched; the launcher consumes it.
        val pendingExportKey = remember { mutableStateOf<Pair<KeyEntry, String?>?>(null) }

        val scope = rememberCoroutineScope()
        val configuration = LocalConfiguration.current
        // 600 dp is the width at which the layout switches to wide mode.
        val wide = configuration.screenWidthDp >= 600

        // Window flags: secure screen, and keep-screen-on while the terminal is shown.
        LaunchedEffect(settings.value.secureScreen, settings.value.keepScreenOn, screen.value) {
            // Keyed on the screen too, so keep-screen-on is added on entering the terminal and
            // cleared on leaving it.
            if (settings.value.secureScreen) window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
            else window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
            if (settings.value.keepScreenOn && screen.value == Screen.Terminal) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
        // If the last session ends while the terminal is shown, drop back to Home.
        LaunchedEffect(tabs.value.isEmpty()) { rootTabsEmptyEffect(tabs, screen) }

        // ---- file pickers for key import / export ------------------------------------------
        val importKeyLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
            if (uri != null) {
                // Only the first 64 KiB of the file are read.
                runCatching { contentResolver.openInputStream(uri)?.use { String(it.readBytes().take(64 * 1024).toByteArray()) } }
                    .onSuccess { importText.value = it }
                    .onFailure { message.value = "Couldn't read that file." }
            }
        }
        val exportKeyLauncher = rememberLauncherForActivityResult(
            ActivityResultContracts.CreateDocument("application/octet-stream")
        ) { uri ->
            val pending = pendingExportKey.value
            // Cleared before the null check, so a cancelled picker (null uri) also drops the
            // pending key.
            pendingExportKey.value = null
            if (uri != null && pending != null) {
                // exportKeyFile's returned string, success or error text, becomes the message
                // shown to the user.
                scope.launch { message.value = exportKeyFile(store, pending, this@MainActivity, uri) }
            }
        }

        // Android 13+ runtime notification permission, requested the first time a session opens.
        val notifPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { /* ignored */ }
        // Remembered in the composition, so the request is made at most once while this
        // composition lives, even if the user denies it.
        var askedNotif by remember { mutableStateOf(false) }
        LaunchedEffect(tabs.value.isNotEmpty()) {
            // Keyed on tabs becoming non-empty, so it fires when the first session opens.
            if (tabs.value.isNotEmpty() && !askedNotif &&
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
                askedNotif = true
                notifPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }

        // App-lock gate: while locked, show only an unlock prompt.
        if (locked.value) {
            // The lock screen; its button calls authenticate again after a cancelled or failed
            // prompt.
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("EzCrt is locked", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(12.dp))
                    Button(onClick = { authenticate() }) { Text("Unlock") }
                }
            }
            // Returning here skips the layout, BackHandler and all dialogs; the effects and
            // launchers above are still registered.
            return
        }

        // Back navigation within the app.
        BackHandler(enabled = screen.value != Screen.Home) {
            // Every non-Home screen goes back to Home; the handler is disabled on Home so the
            // system back leaves the app.
            when (screen.value) {
                is Screen.Edit, Screen.Keys, Screen.Settings, Screen.Terminal -> screen.value = Screen.Home
                else -> screen.value = Screen.Home
            }
        }

        // ---- root layout: RootScreens switches the screens over these states -------------
        Surface(color = MaterialTheme.colorScheme.background) {
            Column(Modifier.fillMaxSize()) {
                // RootScreens returns a composable lambda, which the trailing () invokes at once.
                RootScreens(sessions, this@MainActivity, store, scope, importKeyLauncher, exportKeyLauncher, wide,
                    screen, hosts, tabs, pendingTelnet, pendingSerialList, keys, keyBusy, message, importText,
                    pendingExportKey, settings, active, second, tick)()
            }
        }

        // ---- dialogs & overlays --------------------------------------------------------------
        prompts.firstOrNull()?.let { p -> PromptDialog(p) }

        // Connecting clears the dialog, opens the host as a new session and switches to the
        // terminal.
        pendingTelnet.value?.let { h ->
            TelnetConfirmDialog(h.address, onConnect = { pendingTelnet.value = null; sessions.openHost(h); screen.value = Screen.Terminal },
                onCancel = { pendingTelnet.value = null })
        }

        // Refresh re-queries attached USB serial devices; Connect saves the chosen config as the
        // new default before opening the session.
        pendingSerialList.value?.let { deviceList ->
            val savedSerial = settings.value.serial
            SerialDialog(deviceList, savedSerial,
                onRefresh = { pendingSerialList.value = UsbSerial.list(this@MainActivity) },
                onConnect = { d, cfg -> pendingSerialList.value = null; store.updateSettings { s -> s.copy(serial = cfg) }
                    sessions.openSerial(d, cfg); screen.value = Screen.Terminal },
                onCancel = { pendingSerialList.value = null })
        }
    }

    companion object {
        /**
         * 5 × 60 × 1000 = 300,000 ms.
         */
        private const val LOCK_AFTER_MS = 5 * 60 * 1000L   // re-lock after 5 minutes in background
    }
}
