/*
 * Drives the app's SSH support end to end against a real Apache SSHD server that runs on loopback
 * for each test. SshPeer accepts user me with a password or with any key in its authorized list,
 * serves a pseudo-terminal shell and exec, allows port forwarding, and records whether the client
 * asked for agent forwarding. EchoServer gives the tunnels a target. Two tests work through the
 * Compose UI of MainActivity: they save a HostEntry in the app's store, tap it, and then poll
 * TermSession state, since sessions run on other threads. The third test calls SshConnection
 * directly with a fixed SshPrompter.
 */
package com.telvovel.ezcrt

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.telvovel.ezcrt.core.session.TermSession
import com.telvovel.ezcrt.core.ssh.HostKeyCheck
import com.telvovel.ezcrt.core.ssh.HostKeyDecision
import com.telvovel.ezcrt.core.ssh.InMemoryHostKeyStore
import com.telvovel.ezcrt.core.ssh.KeyKind
import com.telvovel.ezcrt.core.ssh.KeyTool
import com.telvovel.ezcrt.core.ssh.KnownHostKey
import com.telvovel.ezcrt.core.ssh.SshAuth
import com.telvovel.ezcrt.core.ssh.SshConnection
import com.telvovel.ezcrt.core.ssh.SshPrompter
import com.telvovel.ezcrt.core.ssh.SshTarget
import com.telvovel.ezcrt.data.AuthType
import com.telvovel.ezcrt.data.HostEntry
import com.telvovel.ezcrt.ui.MainActivity
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.PublicKey
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import org.apache.sshd.agent.local.LocalAgentFactory
import org.apache.sshd.common.config.keys.KeyUtils
import org.apache.sshd.common.keyprovider.KeyPairProvider
import org.apache.sshd.server.SshServer
import org.apache.sshd.common.session.Session
import org.apache.sshd.server.forward.ForwardingFilter
import org.apache.sshd.server.forward.AcceptAllForwardingFilter
import org.apache.sshd.server.shell.ProcessShellCommandFactory
import org.apache.sshd.server.shell.ProcessShellFactory
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Apache SSHD's own server on 127.0.0.1: user "me", password "pw" or an authorized key, a shell, exec, forwarding. */
class SshPeer : AutoCloseable {
    /**
     * Public keys accepted for user me; a copy-on-write list because the test adds to it on its
     * own thread while the server reads it on the server's threads.
     */
    val authorized = CopyOnWriteArrayList<PublicKey>()
    /**
     * Written on the server's forwarding thread and polled by the test thread, so it is volatile.
     */
    @Volatile var agentRequested = false
    val server: SshServer = SshServer.setUpDefaultServer().apply {
        host = "127.0.0.1"
        // Port 0 lets the OS pick a free port, which is read through port once the server has
        // started.
        port = 0
        // The host key is a fresh ECDSA P-256 key on each run, so the app meets an unknown host
        // key on its first connect.
        keyPairProvider = KeyPairProvider.wrap(KeyTool.generate(KeyKind.ECDSA_256))
        // Only the exact pair me/pw passes; the first test types nope first to provoke a login
        // failure.
        setPasswordAuthenticator { user, pw, _ -> user == "me" && pw == "pw" }
        setPublickeyAuthenticator { user, key, _ -> user == "me" && authorized.any { KeyUtils.compareKeys(it, key) } }
        // script(1) gives the shell a real pseudo-terminal, as an SSH server does.
        shellFactory = ProcessShellFactory("script -qfec /bin/sh /dev/null", "script", "-qfec", "/bin/sh", "/dev/null")
        // Exec requests run through a process shell, which lets the exec test see separate stdout,
        // stderr and exit status.
        commandFactory = ProcessShellCommandFactory.INSTANCE
        agentFactory = LocalAgentFactory() // asked for nothing: the filter below records the client's request and declines
        // Every forwarding decision is delegated to the accept-all filter, except agent
        // forwarding, which is overridden below.
        forwardingFilter = object : ForwardingFilter by AcceptAllForwardingFilter.INSTANCE {
            // Refuses the agent channel but sets the flag as a side effect, which is how the
            // forwarding test learns that the client asked.
            override fun canForwardAgent(session: Session, requestType: String) = false.also { agentRequested = true }
        }
        // start() binds the listening socket, so port is valid from here on.
        start()
    }
    val port get() = server.port

    /**
     * Swaps the host key on the running server, so the next connection presents a key that differs
     * from the one the app saved.
     */
    fun changeHostKey() { server.keyPairProvider = KeyPairProvider.wrap(KeyTool.generate(KeyKind.ECDSA_256)) }

    /**
     * stop(true) stops at once instead of waiting for open sessions to finish.
     */
    override fun close() = server.stop(true)
}

/** Echoes every byte back, on 127.0.0.1. */
class EchoServer : AutoCloseable {
    /**
     * Backlog of 50, bound to the loopback interface only; port 0 picks a free port.
     */
    private val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    val port get() = server.localPort
    init {
        thread(isDaemon = true) {
            while (true) {
                // accept fails once close() has shut the socket, which ends the loop and this
                // thread.
                val s = runCatching { server.accept() }.getOrNull() ?: break
                // Each connection gets its own daemon thread that copies input to output until the
                // client closes its side; use then closes the socket.
                thread(isDaemon = true) { s.use { it.getInputStream().copyTo(it.getOutputStream()) } }
            }
        }
    }
    override fun close() = server.close()
}

/**
 * Binds and at once closes a loopback socket, so the port is only known to be free at that moment.
 */
fun freePort() = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }

/**
 * Writes the bytes, reads back exactly as many, and closes the socket; with the echo server at the
 * far end the result equals the input.
 */
fun roundTrip(s: Socket, bytes: ByteArray): ByteArray = s.use {
    // The 10 s read timeout makes a broken tunnel fail the test instead of hanging it.
    it.soTimeout = 10_000
    it.getOutputStream().write(bytes); it.getOutputStream().flush()
    it.getInputStream().readNBytes(bytes.size)
}

@RunWith(AndroidJUnit4::class)
class SshTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()
    /**
     * A new peer for each test instance, so every test starts with a fresh host key and an empty
     * authorized list.
     */
    private val peer = SshPeer()

    @Before
    fun host() = installHost()

    @After
    fun stop() = peer.close()

    /**
     * Saves the entry in the app's store and returns it, so the caller keeps its id.
     */
    private fun save(h: HostEntry): HostEntry = h.also { compose.app.store.saveHost(it) }
    /**
     * The newest tab's session, which is the one that a tap on a host has just opened.
     */
    private fun lastSession() = compose.app.sessions.tabs.value.last().session
    private fun home() {
        // Closing every session brings the UI back to the host list, which is confirmed by waiting
        // for its heading.
        compose.runOnUiThread { compose.app.sessions.closeAll() }
        compose.waitForText("Saved hosts")
    }

    private fun typePassword(pw: String, save: Boolean) {
        // Waits for the dialog whose text names the user and host, then fills the only text field
        // in it.
        compose.waitForText("Password for me@127.0.0.1")
        compose.onNode(hasSetTextAction()).performTextInput(pw)
        // The toggle is the save-password switch; the test later checks that the store holds the
        // password after this click.
        if (save) compose.onNode(isToggleable()).performClick()
        compose.onNodeWithText("OK").performClick()
    }

    /**
     * Waits until the session has left CONNECTING, whatever state it reaches next.
     */
    private fun TermSession.settle() = compose.waitFor("the session to settle") { state != TermSession.State.CONNECTING }

    /**
     * Takes one saved host through four connects: a wrong password while the new host key is
     * trusted and saved, the right password with saving on, a reconnect with no prompt, and a
     * changed host key that the user refuses.
     */
    @Test
    fun hostKeysPasswordsAndTheShell() {
        val h = save(HostEntry(name = "box", host = "127.0.0.1", port = peer.port, user = "me"))
        compose.onNodeWithText("box").performClick()
        // The password prompt and the host-key check come from two threads, in either order.
        compose.waitFor("the prompts") { compose.app.sessions.prompts.value.size == 2 }
        typePassword("nope", save = false)
        compose.waitForText("Trust & save")
        compose.onNodeWithText("Trust & save").performClick()
        lastSession().settle()
        // Only the start of the error is checked; the rest of the message may vary.
        assertTrue(lastSession().error!!.startsWith("Login failed for me@127.0.0.1"))
        // Trust & save stored the host key even though the login failed.
        assertEquals(1, compose.app.store.hostKeys.all().size)

        home()
        compose.onNodeWithText("Settings").performClick()
        // The Settings screen counts the one saved host key.
        compose.onNodeWithText("1 saved").assertExists()
        // Back returns from Settings to the host list.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }

        compose.onNodeWithText("box").performClick()
        typePassword("pw", save = true)
        compose.waitFor("connected") { lastSession().state == TermSession.State.CONNECTED }
        // Polled, because the saved password is read back from the store by host id rather than
        // from the UI.
        compose.waitFor("the password saved") { compose.app.store.savedPassword(h.id) == "pw" }

        home()
        compose.onNodeWithText("box").performClick()
        val s = lastSession()
        // No password dialog appears this time: the saved password and the stored host key carry
        // the login.
        compose.waitFor("connected without a prompt") { s.state == TermSession.State.CONNECTED }
        // The dollar is escaped so that Kotlin passes $((6*7)) through, and the remote shell's
        // arithmetic turns it into 42 in the output.
        compose.typeLine("echo ssh-says-\$((6*7))")
        compose.waitFor("the command's output") { s.emulator.screenText().contains("ssh-says-42") }

        home()
        peer.changeHostKey()
        compose.onNodeWithText("box").performClick()
        compose.waitForText("The remote host key has changed")
        compose.onNodeWithText("Disconnect").performClick()
        lastSession().settle()
        assertTrue(lastSession().error!!.startsWith("HOST KEY CHANGED for 127.0.0.1:${peer.port}"))
    }

    /**
     * Generates an Ed25519 key in the UI, authorizes it at the peer, and pre-trusts the peer's
     * host key. It then connects with local, remote and dynamic forwards plus agent forwarding,
     * and pushes bytes through each tunnel to the echo server.
     */
    @Test
    fun generatedKeyLogsInAndForwardsCarryBytes() {
        compose.onNodeWithText("Keys").performClick()
        compose.onNodeWithText("Generate").performClick()
        compose.field("Key name").performTextInput("phone")
        // The second Generate node is the dialog's button; the first is the one on the Keys
        // screen.
        compose.onAllNodesWithText("Generate")[1].performClick()
        compose.waitForText("Created Ed25519 key.")
        val key = compose.app.store.keys.value.single()
        // Adding the public half lets the peer's public-key authenticator accept this login.
        peer.authorized += compose.app.store.keyPair(key.id)!!.public
        // Storing the peer's host key under host:port means no host-key prompt appears for this
        // connection.
        compose.app.store.hostKeys.put("127.0.0.1:${peer.port}", KnownHostKey.of(peer.server.keyPairProvider.loadKeys(null).first().public))

        // The echo server is the target of every tunnel; l, r and d are ports that are free at
        // this moment, for the -L, -R and -D listeners.
        EchoServer().use { echo ->
            val (l, r, d) = Triple(freePort(), freePort(), freePort())
            // In the forward specs, -L listens on the phone and reaches echo through the server,
            // -R listens at the server and reaches echo through the phone, and -D runs a SOCKS
            // proxy on the phone.
            save(HostEntry(name = "keyed", host = "127.0.0.1", port = peer.port, user = "me", auth = AuthType.KEY, keyId = key.id, agentForwarding = true,
                forwards = listOf("-L $l:127.0.0.1:${echo.port}", "-R $r:127.0.0.1:${echo.port}", "-D $d")))
            compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
            compose.onNodeWithText("keyed").performClick()
            val s = lastSession()
            compose.waitFor("key login") { s.state == TermSession.State.CONNECTED }
            // describe() gives the live transport's tunnels and options as display lines.
            val info = s.transport.describe()
            assertTrue(info.toString(), info.containsAll(listOf("Local Phone 127.0.0.1:$l → (server) → 127.0.0.1:${echo.port}",
                "Remote Server localhost:$r → (phone) → 127.0.0.1:${echo.port}", "SOCKS SOCKS proxy on phone 127.0.0.1:$d")))
            assertTrue("Agent forwarding ON (this host's key only)" in info)
            // The peer refuses the agent channel, but its filter flag shows that the client did
            // ask.
            compose.waitFor("the agent request at the server") { peer.agentRequested }

            val hello = "hello through the tunnel".toByteArray()
            assertArrayEquals(hello, roundTrip(Socket("127.0.0.1", l), hello))
            // The remote listener sits at the server, on this same loopback, so localhost reaches
            // it and the phone side then dials echo.
            assertArrayEquals(hello, roundTrip(Socket("localhost", r), hello))
            Socket("127.0.0.1", d).use { socks ->
                socks.soTimeout = 10_000
                val o = socks.getOutputStream(); val i = socks.getInputStream()
                // SOCKS5 greeting of version 5, one method, no authentication; the proxy must
                // answer with version 5 and method 0.
                o.write(byteArrayOf(5, 1, 0)); assertArrayEquals(byteArrayOf(5, 0), i.readNBytes(2))
                o.write(byteArrayOf(5, 1, 0, 1, 127, 0, 0, 1, (echo.port shr 8).toByte(), echo.port.toByte()))
                // The reply is 10 bytes long for an IPv4 bound address, and its byte 1 is 0 on
                // success.
                assertEquals(0, i.readNBytes(10)[1].toInt())
                // After the reply the socket is a plain tunnel, so the echo comes back unchanged.
                o.write(hello); assertArrayEquals(hello, i.readNBytes(hello.size))
            }
        }
    }

    /**
     * Connects without the UI, through a prompter that accepts the host key once and answers pw,
     * then checks that exec keeps stdout apart from stderr and returns the remote exit status.
     */
    @Test
    fun execReturnsOutputErrorsAndStatus() {
        val accept = object : SshPrompter {
            override fun hostKey(check: HostKeyCheck) = HostKeyDecision.ACCEPT_ONCE
            override fun password(prompt: String) = "pw"
        }
        // The in-memory host key store starts empty, so the prompter's hostKey decision is what
        // lets the connection through.
        SshConnection(SshTarget("127.0.0.1", peer.port, "me", SshAuth.Password(null)), InMemoryHostKeyStore(), accept).use { c ->
            c.connect()
            val r = c.exec("echo out; echo err >&2; exit 3")
            // Each echo line ends in a newline, and exit 3 comes back as the status.
            assertEquals(Triple("out\n", "err\n", 3), Triple(r.stdout, r.stderr, r.exitStatus))
        }
    }
}
