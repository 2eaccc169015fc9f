package com.telvovel.ezcrt.service

import android.content.Context
import android.content.Intent

import androidx.core.content.ContextCompat

import com.telvovel.ezcrt.core.serial.SerialConfig
import com.telvovel.ezcrt.core.serial.SerialTransport
import com.telvovel.ezcrt.core.session.TermSession
import com.telvovel.ezcrt.core.session.Transport
import com.telvovel.ezcrt.core.ssh.HostKeyCheck
import com.telvovel.ezcrt.core.ssh.HostKeyDecision
import com.telvovel.ezcrt.core.ssh.SshAuth
import com.telvovel.ezcrt.core.ssh.SshConnection
import com.telvovel.ezcrt.core.ssh.SshPrompter
import com.telvovel.ezcrt.core.ssh.SshTarget
import com.telvovel.ezcrt.core.ssh.SshTransport
import com.telvovel.ezcrt.core.telnet.TelnetTransport
import com.telvovel.ezcrt.data.AuthType
import com.telvovel.ezcrt.data.HostEntry
import com.telvovel.ezcrt.data.HostProto
import com.telvovel.ezcrt.data.Store
import com.telvovel.ezcrt.pty.PtyTransport
import com.telvovel.ezcrt.serial.UsbSerialDevice
import com.telvovel.ezcrt.serial.UsbSerialPortIo

import java.util.UUID
import java.util.concurrent.CompletableFuture

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The live registry of open tabs. Keeps client connections in memory (one foreground
 * service covers them all) and drives the [SessionService] lifecycle. Also the authority
 * for open/reconnect/close, which the UI calls.
 */
class SessionManager(
    private val context: Context,
    private val store: Store,
) {
    private val _tabs = MutableStateFlow<List<Tab>>(emptyList())
    val tabs: StateFlow<List<Tab>> = _tabs
    val active = MutableStateFlow<String?>(null)
    /** Tab id pinned in the right pane when split view is on (null = off). */
    val second = MutableStateFlow<String?>(null)

    // ---- interactive prompts from any session (host-key confirm, password) ----
    // A list, not a single slot: with multiple tabs connecting at once, a single pending
    // value would be overwritten. Each dialog owns its future.
    private val _prompts = MutableStateFlow<List<Prompt>>(emptyList())
    val prompts: StateFlow<List<Prompt>> = _prompts

    /**
     * Block the session's I/O thread until the UI answers [p]. [p] is listed while
     * waiting and removed again on completion or failure.
     */
    private fun <T> ask(p: Prompt, f: CompletableFuture<T>): T {
        // Removal uses data-class equality. Each prompt carries its own future, and futures
        // compare by identity, so two prompts with the same title and text never remove each
        // other.
        synchronized(_prompts) { _prompts.value = _prompts.value + p }
        return try {
            // The prompt is removed even if get() throws (failed future or interrupted thread);
            // the exception still reaches the caller.
            f.get()
        } finally {
            synchronized(_prompts) { _prompts.value = _prompts.value - p }
        }
    }

    /** User dismissed/answered this dialog: remove it from the list. */
    fun dismiss(p: Prompt) = synchronized(_prompts) { _prompts.value = _prompts.value - p }

    // a tick counter the UI observes to know a buffer changed (cheap dirty signal)
    val tick = MutableStateFlow(0L)

    /**
     * [onConnected] is an optional hook fired once the connection is live (e.g. to save a
     * password typed at the prompt).
     */
    private fun add(title: String, transport: Transport,
                    color: Long, hostId: String? = null, onConnected: (() -> Unit)? = null): Tab {
        val settings = store.settings.value
        // Sessions start at 80x24 with the scrollback setting read once here. The id is the first
        // 8 characters of a random UUID.
        val sess = TermSession(UUID.randomUUID().toString().take(8), title, transport,
            80, 24, settings.scrollback)
        val tab = Tab(sess, color, transport.protocol, hostId)
        sess.addListener { tick.value += 1 }
        _tabs.value = _tabs.value + tab
        active.value = tab.id
        // Started on every add. close() stops it only once the tab list is empty.
        ContextCompat.startForegroundService(context, Intent(context, SessionService::class.java))
        sess.start(onConnected)
        return tab
    }

    fun openHost(h: HostEntry): Tab = when (h.proto) {
        HostProto.TELNET -> add(h.title, TelnetTransport(h.host, h.port), h.color, hostId = h.id)
        HostProto.SSH -> openSsh(h)
    }

    private fun openSsh(h: HostEntry): Tab {
        // refreshed by each password prompt the user answers; applied only on a good connect.
        var typedPassword: Pair<String, Boolean>? = null
        val auth = when (h.auth) {
            AuthType.KEY -> {
                // A missing or unreadable key falls back to password auth with nothing stored.
                val kp = h.keyId?.let { runCatching { store.keyPair(it) }.getOrNull() }
                if (kp != null) SshAuth.Key(kp) else SshAuth.Password(null)
            }
            else -> SshAuth.Password(if (h.savePassword) store.savedPassword(h.id) else null)
        }
        // Both callbacks run on the session's I/O thread and block it until the dialog is
        // answered.
        val prompter = object : SshPrompter {
            override fun hostKey(check: HostKeyCheck): HostKeyDecision {
                val ans = CompletableFuture<HostKeyDecision>()
                return ask(Prompt.HostKey(h.title, check, ans), ans)
            }
            override fun password(prompt: String): String? {
                val ans = CompletableFuture<Pair<String, Boolean>?>()
                // Saving is offered only for password-auth hosts, so a key host that fell back to
                // a password never stores it.
                val r = ask(
                    Prompt.Password(h.title, prompt, canSave = h.auth == AuthType.PASSWORD, answer = ans),
                    ans,
                )
                // Each answer overwrites the last, so only the most recently typed password can be
                // saved.
                typedPassword = r
                return r?.first
            }
        }
        val forwards = h.forwardRules()
        val conn = SshConnection(
            SshTarget(h.host, h.port, h.user, auth, h.agentForwarding, forwards),
            store.hostKeys, prompter,
        )
        // Persist the typed password only once the connection is up.
        return add(h.title, SshTransport(conn), h.color, hostId = h.id, onConnected = {
            val saved = typedPassword ?: return@add   // key auth / nothing typed
            val (pw, doSave) = saved
            if (doSave) store.saveHost(h.copy(savePassword = true), pw)
        })
    }

    fun openLocal(): Tab = add("Local shell", PtyTransport(context), 0xFF475569)

    fun openSerial(dev: UsbSerialDevice, cfg: SerialConfig): Tab {
        val transport = SerialTransport(UsbSerialPortIo(context, dev), cfg)
        return add("Serial ${cfg.baud}", transport, 0xFFB45309)
    }

    /** Re-open a dropped (or deliberately closed) tab's connection in a fresh tab. */
    fun reconnect(tab: Tab) {
        // Tabs without a host (local shell, serial) and hosts since deleted are left untouched.
        val hid = tab.hostId ?: return
        val h = store.hosts.value.find { it.id == hid } ?: return
        // The old tab is closed first, so the new one becomes active in its place.
        close(tab.id)
        openHost(h)
    }

    fun close(id: String) {
        val t = _tabs.value.find { it.id == id } ?: return
        t.session.close()
        _tabs.value = _tabs.value - t
        // Focus moves to the newest remaining tab, or null when none are left.
        if (active.value == id) active.value = _tabs.value.lastOrNull()?.id
        if (second.value == id) second.value = null
        // when the last tab is gone, the session is over — stop the foreground service.
        if (_tabs.value.isEmpty()) {
            context.stopService(Intent(context, SessionService::class.java))
        }
    }

    /**
     * Ids are copied first because each close() replaces _tabs.
     */
    fun closeAll() { _tabs.value.map { it.id }.forEach { close(it) } }

    fun tab(id: String?) = _tabs.value.find { it.id == id }
}
