/*
 * Tests the app's Telnet client against a hand-written server on loopback. TelnetPeer accepts one
 * connection and opens with option negotiation and a request for the terminal type. It then parses
 * the client's bytes with a small state machine: it records the terminal type and window size from
 * subnegotiations, keeps every plain data byte, and answers each completed line with "you said:".
 * TelnetTest saves a Telnet host for the peer before each test, then goes through the
 * unencrypted-connection warning, the banner, a typed line, the negotiated values and text split
 * by an urgent-data mark.
 */
package com.telvovel.ezcrt

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.telvovel.ezcrt.data.HostEntry
import com.telvovel.ezcrt.data.HostProto
import com.telvovel.ezcrt.ui.MainActivity
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** A telnet server on 127.0.0.1 that negotiates terminal type and window size for real, then echoes lines. */
class TelnetPeer : AutoCloseable {
    private val server = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
    val port get() = server.localPort
    /**
     * Set by the server thread from subnegotiations and read by the test.
     */
    @Volatile var terminalType: String? = null
    @Volatile var windowSize: Pair<Int, Int>? = null
    /** Every data byte the client sent. */
    val data = ByteArrayOutputStream()
    /**
     * The accepted socket; it stays null until a client connects, and send, sendWithUrgentMark and
     * hangUp need it.
     */
    @Volatile private var client: java.net.Socket? = null

    /**
     * Writes raw text to the client with no telnet escaping.
     */
    fun send(text: String) = client!!.getOutputStream().run { write(text.toByteArray()); flush() }
    /** Sends [a], then IAC DM with the DM as TCP urgent data (as a Linux telnetd does after an interrupt), then [b]. */
    fun sendWithUrgentMark(a: String, b: String) = client!!.run {
        // The byte -1 is 255, IAC, so the urgent byte that follows completes IAC DM.
        getOutputStream().run { write(a.toByteArray() + byteArrayOf(-1)); flush() }
        // sendUrgentData sends the low eight bits as one out-of-band byte, here 242.
        sendUrgentData(242)
        send(b)
    }
    /**
     * Closing the socket ends the session from the server side.
     */
    fun hangUp() = client!!.close()
    /**
     * Locked on data, because the server thread writes to it while the test reads it.
     */
    fun received(): ByteArray = synchronized(data) { data.toByteArray() }

    init {
        thread(isDaemon = true) {
            // Only one client is ever accepted; if accept fails, for example after close, the
            // thread exits.
            val s = runCatching { server.accept() }.getOrNull() ?: return@thread
            client = s
            val out = s.getOutputStream()
            val inp = s.getInputStream()
            // A local helper that narrows each Int to a byte, so 255 goes out as 0xFF.
            fun send(vararg b: Int) = out.write(ByteArray(b.size) { b[it].toByte() })
            send(255, 253, 24, 255, 253, 31, 255, 251, 1, 255, 251, 3) // DO TTYPE, DO NAWS, WILL ECHO, WILL SGA
            // SB TTYPE SEND asks the client to report its terminal type.
            send(255, 250, 24, 1, 255, 240)                          // SB TTYPE SEND SE
            out.write("Welcome to the test box\r\n".toByteArray()); out.flush()
            val line = ByteArrayOutputStream()
            val sb = ByteArrayOutputStream()
            var st = 0 // 0 data, 1 IAC, 2 option byte, 3 SB, 4 SB IAC
            while (true) {
                // A read error counts as end of stream.
                val b = runCatching { inp.read() }.getOrDefault(-1)
                if (b < 0) break
                // Only bytes seen in the data state, apart from IAC, are recorded, so negotiation
                // and subnegotiation bytes stay out of data.
                if (st == 0 && b != 255) synchronized(data) { data.write(b) }
                when (st) {
                    0 -> when (b) {
                        255 -> st = 1
                        // CR is dropped and LF or NUL ends the line, which covers both CR LF and
                        // CR NUL line endings.
                        13 -> {}
                        // Empty lines get no reply.
                        10, 0 -> if (line.size() > 0) {
                            out.write("you said: ${line.toString(Charsets.UTF_8)}\r\n".toByteArray()); out.flush(); line.reset()
                        }
                        else -> line.write(b)
                    }
                    // After IAC, SB starts collecting a subnegotiation, WILL/WONT/DO/DONT (251 to
                    // 254) skip one option byte, and any other command returns to data.
                    1 -> st = when (b) { 250 -> { sb.reset(); 3 }; in 251..254 -> 2; else -> 0 }
                    2 -> st = 0
                    // Inside SB, every byte up to the next IAC is payload.
                    3 -> if (b == 255) st = 4 else sb.write(b)
                    // The byte after IAC inside SB, normally SE, is not checked; the collected
                    // payload is decoded and parsing returns to data.
                    4 -> {
                        val d = sb.toByteArray().map { it.toInt() and 0xFF }
                        // TTYPE IS payload is option 24, then 0, then the name; e.g. 24 0 X T E R
                        // M gives XTERM.
                        if (d.firstOrNull() == 24 && d.getOrNull(1) == 0) terminalType = String(sb.toByteArray(), 2, d.size - 2)
                        // NAWS payload is option 31, then width and height as 16-bit big-endian
                        // values; e.g. 31 0 80 0 24 gives 80 to 24.
                        if (d.firstOrNull() == 31 && d.size >= 5) windowSize = (d[1] * 256 + d[2]) to (d[3] * 256 + d[4])
                        st = 0
                    }
                }
            }
            s.close()
        }
    }

    /**
     * Closing the listening socket ends a pending accept; an accepted client socket is only closed
     * when its stream ends.
     */
    override fun close() = server.close()
}

@RunWith(AndroidJUnit4::class)
class TelnetTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()
    /**
     * A new peer for each test instance, already listening before the host that points to its port
     * is saved.
     */
    private val peer = TelnetPeer()

    @Before
    fun host() {
        installHost()
        compose.app.store.saveHost(HostEntry(name = "test box", proto = HostProto.TELNET, host = "127.0.0.1", port = peer.port))
    }

    @After
    fun stop() = peer.close()

    /**
     * Cancel on the warning opens no tab, while Connect anyway opens one that is marked
     * UNENCRYPTED.
     */
    @Test
    fun telnetAsksFirstThenNegotiatesAndShowsTheServer() {
        compose.onNodeWithText("test box").performClick()
        compose.onNodeWithText("Cancel").performClick()
        assertTrue(compose.app.sessions.tabs.value.isEmpty())

        compose.onNodeWithText("test box").performClick()
        compose.onNodeWithText("Unencrypted connection").assertExists()
        compose.onNodeWithText("Connect anyway").performClick()
        compose.onNodeWithText("UNENCRYPTED").assertExists()
        compose.onNodeWithText("⚠ Telnet session is UNENCRYPTED — don't type passwords you use elsewhere.").assertExists()
        val session = compose.app.sessions.tabs.value.single().session
        compose.waitFor("the banner") { "Welcome to the test box" in session.lines() }
        compose.typeLine("uptime")
        compose.waitFor("the reply") { "you said: uptime" in session.lines() }
        assertEquals("XTERM-256COLOR", peer.terminalType)
        // NAWS sends columns first, then rows, so the pair must match the emulator's size.
        compose.waitFor("the window size") { peer.windowSize == session.emulator.columns to session.emulator.rows }
        peer.sendWithUrgentMark("before-", "after\r\n")
        // The IAC DM between the two parts must be consumed, so the text joins on one line.
        compose.waitFor("the text around the mark") { "before-after" in session.lines() }
        // No replacement character on screen means that neither 255 nor 242 was decoded as text.
        assertFalse(session.emulator.screenText().contains('\uFFFD'))
    }
}
