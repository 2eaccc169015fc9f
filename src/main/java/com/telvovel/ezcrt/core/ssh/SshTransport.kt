package com.telvovel.ezcrt.core.ssh

import com.telvovel.ezcrt.core.session.Protocol
import com.telvovel.ezcrt.core.session.Transport
import org.apache.sshd.client.channel.ChannelShell
import java.io.InputStream
import java.io.OutputStream

/**
 * SSH transport built on Apache SSHD-core. Connecting, host key checks and forwards
 * are handled by [SshConnection]; this class only binds an interactive shell into the
 * [Transport] contract the session layer drives.
 */
class SshTransport(private val conn: SshConnection) : Transport {

    override val protocol = Protocol.SSH
    private lateinit var shell: ChannelShell
    private lateinit var out: OutputStream
    private lateinit var inputStream: InputStream
    override val input: InputStream get() = inputStream

    override fun connect(cols: Int, rows: Int) {
        conn.connect()
        shell = conn.openShell(cols, rows)
        // SSHD's ChannelShell: data from the remote host pipes out through
        // getInvertedOut(); keystrokes we send go INTO the stream returned by
        // getInvertedIn() (which the remote reads). Easy to mix up.
        inputStream = shell.invertedOut
        out = shell.invertedIn
    }

    /**
     * Flushed on every call so each keystroke reaches the channel at once instead of waiting in a
     * buffer.
     */
    override fun write(data: ByteArray) { out.write(data); out.flush() }

    override fun resize(cols: Int, rows: Int) {
        // A failing window change is swallowed, so a resize on a closed or failed channel never
        // breaks the session; the remote simply keeps its old size.
        runCatching { shell.sendWindowChange(cols, rows) }
    }

    override fun describe(): List<String> = buildList {
        val t = conn.target
        add("SSH ${t.user}@${t.host}:${t.port}")
        conn.policy.lastCheck?.let { add("Host key ${it.presented.keyType} ${it.presented.fingerprint}") }
        if (t.agentForwarding) add("Agent forwarding ON (this host's key only)")
        conn.forwards.forEach { add(it.status()) }
    }

    override fun close() {
        // close() may run before connect() assigned the shell; the guard prevents an
        // uninitialized-property error, and runCatching ensures conn.close() still runs if the
        // shell close throws.
        runCatching { if (::shell.isInitialized) shell.close(true) }
        conn.close()
    }
}
