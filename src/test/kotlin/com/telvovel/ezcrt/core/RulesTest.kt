/*
 * Exercises the parsing and protocol rules the connection code rests on: forward-rule syntax,
 * host-key trust, sealed secrets, private-key import, serial settings, Telnet negotiation, xterm
 * key encoding and the terminal screen model. Each test builds its own objects, so nothing carries
 * over between tests, and the host-key test writes to a fresh temporary directory.
 */
package com.telvovel.ezcrt.core

import com.telvovel.ezcrt.core.secure.SecretBox
import com.telvovel.ezcrt.core.serial.SerialConfig
import com.telvovel.ezcrt.core.ssh.FileHostKeyStore
import com.telvovel.ezcrt.core.ssh.ForwardRule
import com.telvovel.ezcrt.core.ssh.HostKeyCheck
import com.telvovel.ezcrt.core.ssh.HostKeyDecision
import com.telvovel.ezcrt.core.ssh.HostKeyPolicy
import com.telvovel.ezcrt.core.ssh.KeyImportException
import com.telvovel.ezcrt.core.ssh.KeyKind
import com.telvovel.ezcrt.core.ssh.KeyTool
import com.telvovel.ezcrt.core.ssh.KnownHostKey
import com.telvovel.ezcrt.core.telnet.TelnetCodec
import com.telvovel.ezcrt.core.term.KeyEncoder
import com.telvovel.ezcrt.core.term.Style
import com.telvovel.ezcrt.core.term.TermKey
import com.telvovel.ezcrt.core.term.TerminalEmulator
import java.io.File
import java.nio.file.Files
import javax.crypto.KeyGenerator
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the jobs rest on, without the app around them. */
class RulesTest {
    /**
     * Each Int is narrowed with toByte, so 255 becomes the byte 0xFF; this lets Telnet and control
     * bytes be written as unsigned numbers.
     */
    private fun b(vararg v: Int) = ByteArray(v.size) { v[it].toByte() }

    @Test
    fun forwardRulesParseBothFormsAndReportErrors() {
        val l = ForwardRule.parse("L 127.0.0.1:8080>db.internal:5432")
        assertEquals(ForwardRule(ForwardRule.Type.LOCAL, "127.0.0.1", 8080, "db.internal", 5432), l)
        assertEquals(l, ForwardRule.parse(l.encode()))
        // With no bind host, a remote rule binds to localhost, while local and dynamic rules on
        // the next lines default to 127.0.0.1.
        assertEquals(ForwardRule(ForwardRule.Type.REMOTE, "localhost", 9000, "127.0.0.1", 22), ForwardRule.parse("-R 9000:127.0.0.1:22"))
        assertEquals(ForwardRule(ForwardRule.Type.LOCAL, "::1", 8080, "h", 80), ForwardRule.parse("-L [::1]:8080:h:80"))
        assertEquals(ForwardRule(ForwardRule.Type.DYNAMIC, "127.0.0.1", 1080), ForwardRule.parse("-D 127.0.0.1:1080"))
        assertEquals(ForwardRule(ForwardRule.Type.LOCAL, "127.0.0.1", 9000, "db.internal", 5432), ForwardRule.parse("-L 9000:db.internal:5432"))
        val d = ForwardRule.parse("-D 1080")
        assertEquals(ForwardRule(ForwardRule.Type.DYNAMIC, "127.0.0.1", 1080), d)
        assertEquals(d, ForwardRule.parse(d.encode()))
        // An out-of-range port still parses; the range problem is reported by errors() rather than
        // thrown.
        assertEquals(listOf("Listen port must be 0–65535."), ForwardRule.parse("-L 127.0.0.1:99999:h:80").errors())
        assertEquals(1, ForwardRule.parse("-D 0.0.0.0:1080").warnings().size)
        assertEquals("Use L, R or D, e.g. -L 8080:localhost:80", assertThrows(IllegalArgumentException::class.java) { ForwardRule.parse("-X 1:2:3") }.message)
        assertEquals("Missing destination", assertThrows(IllegalArgumentException::class.java) { ForwardRule.parse("L 127.0.0.1:80") }.message)
    }

    @Test
    fun hostKeysPersistAndChangedKeysAsk() {
        val file = File(Files.createTempDirectory("kh").toFile(), "known_hosts.properties")
        val key = KeyTool.generate(KeyKind.ECDSA_256).public
        val asked = mutableListOf<HostKeyCheck>()
        var answer = HostKeyDecision.ACCEPT_AND_SAVE
        // The callback records every check it is shown and returns whatever answer holds at that
        // moment, so reassigning answer steers the later verify calls.
        val policy = HostKeyPolicy(FileHostKeyStore(file)) { asked += it; answer }
        assertTrue(policy.verify("Box", 22, key))
        // A new store over the same file finds the key under box:22, so the host is lowercased and
        // joined with the port before saving.
        assertEquals(KnownHostKey.of(key), FileHostKeyStore(file).get("box:22"))
        assertTrue(policy.verify("box", 22, key))
        assertEquals(1, asked.size)

        val other = KeyTool.generate(KeyKind.ECDSA_256).public
        answer = HostKeyDecision.REJECT
        assertFalse(policy.verify("box", 22, other))
        assertTrue(asked.last() is HostKeyCheck.Changed)
        answer = HostKeyDecision.ACCEPT_ONCE
        assertTrue(policy.verify("box", 22, other))
        // ACCEPT_ONCE let the changed key through without replacing the saved one.
        assertEquals(KnownHostKey.of(key), FileHostKeyStore(file).get("box:22"))
    }

    @Test
    fun secretsAreBoundToTheirIdAndTheKeystoreIvPathRoundTrips() {
        val key = KeyGenerator.getInstance("AES").apply { init(256) }.generateKey()
        for (keystoreIv in listOf(false, true)) {
            val box = SecretBox({ key }, keystoreIv)
            val blob = box.seal("pw:h1", "hunter2".toByteArray())
            assertEquals("hunter2", String(box.open("pw:h1", blob)))
            // A blob sealed under pw:h1 can't be opened under pw:h2, and raising its last byte by
            // one also fails; copyOf leaves the original blob untouched.
            assertThrows(Exception::class.java) { box.open("pw:h2", blob) }
            assertThrows(Exception::class.java) { box.open("pw:h1", blob.copyOf().also { it[it.size - 1] = (it.last() + 1).toByte() }) }
        }
    }

    @Test
    fun keyImportExplainsWhatIsWrong() {
        assertTrue(assertThrows(KeyImportException::class.java) { KeyTool.import("hello") }.message!!.startsWith("That doesn't look like a private key"))
        val text = KeyTool.exportPrivate(KeyTool.generate(KeyKind.ED25519), "k", "pass")
        assertEquals("This key is protected by a passphrase.", assertThrows(KeyImportException::class.java) { KeyTool.import(text) }.message)
        assertEquals("ssh-ed25519", KeyTool.typeOf(KeyTool.import(text, "pass")))
    }

    @Test
    fun serialConfigParsesValidatesAndTranslatesEnter() {
        val c = SerialConfig.parse("115200 7e2")
        assertEquals(SerialConfig(115200, 7, SerialConfig.Parity.EVEN, SerialConfig.StopBits.TWO), c)
        assertEquals("115200 7E2", c.shorthand())
        assertThrows(IllegalArgumentException::class.java) { SerialConfig.parse("9600 9N1") }
        // errors() collects every problem rather than stopping at the first: baud 10 is under 50,
        // and the default data bits aren't 5.
        assertEquals(listOf("Baud rate must be between 50 and 4,000,000.", "1.5 stop bits only works with 5 data bits."),
            SerialConfig(baud = 10, stopBits = SerialConfig.StopBits.ONE_POINT_FIVE).errors())
        // In CRLF mode a CR becomes CR LF while an existing LF passes through, so A CR LF goes out
        // as A CR LF LF.
        assertArrayEquals(b(0x41, 0x0D, 0x0A, 0x0A), SerialConfig(enter = SerialConfig.Enter.CRLF).translateOutgoing(b(0x41, 0x0D, 0x0A)))
        assertArrayEquals(b(0x41, 0x0A), SerialConfig(enter = SerialConfig.Enter.LF).translateOutgoing(b(0x41, 0x0D)))
    }

    @Test
    fun telnetCodecNegotiatesAndFrames() {
        val codec = TelnetCodec(cols = 100, rows = 30)
        val d1 = codec.decode(b('h'.code, 255))
        // The 255 that ended d1 pairs with this chunk's first 255 as one escaped data byte; then
        // come DO NAWS (31), a terminal-type SEND subnegotiation (24) and DO for option 99.
        val d2 = codec.decode(b(255, 'i'.code, 255, 253, 31, 255, 250, 24, 1, 255, 240, 255, 253, 99))
        assertArrayEquals(b('h'.code, 255, 'i'.code), d1.data + d2.data)
        // Replies in order: the window size as two 16-bit big-endian values (0 100, 0 30), the
        // terminal type sent as IS in capitals, and WONT (252) for option 99.
        assertArrayEquals(b(255, 250, 31, 0, 100, 0, 30, 255, 240) + b(255, 250, 24, 0) + "XTERM-256COLOR".toByteArray() + b(255, 240) + b(255, 252, 99), d2.reply)
        assertArrayEquals(b(255, 250, 31, 0, 255, 255, 0, 40, 255, 240), codec.resize(255, 40))
        // A bare CR gets a NUL after it, CR LF is kept, and 255 is doubled.
        assertArrayEquals(b(0x0D, 0, 'x'.code, 0x0D, 0x0A, 255, 255), codec.encode(b(0x0D, 'x'.code, 0x0D, 0x0A, 255)))
        assertArrayEquals(ByteArray(0), TelnetCodec().resize(80, 24))
    }

    @Test
    fun keyEncoderFollowsXterm() {
        assertEquals("\u001b[A", String(KeyEncoder.key(TermKey.UP, appCursor = false)))
        assertEquals("\u001bOA", String(KeyEncoder.key(TermKey.UP, appCursor = true)))
        // Modifiers follow xterm's 1 + shift 1 + alt 2 + ctrl 4, so ctrl gives 5 and alt gives 3;
        // a modified arrow uses CSI even in application cursor mode.
        assertEquals("\u001b[1;5A", String(KeyEncoder.key(TermKey.UP, appCursor = true, ctrl = true)))
        assertEquals("\u001b[5;3~", String(KeyEncoder.key(TermKey.PAGE_UP, appCursor = false, alt = true)))
        assertEquals("\u001b[24~", String(KeyEncoder.key(TermKey.F12, appCursor = false)))
        assertEquals("\u001b\u007f", String(KeyEncoder.key(TermKey.BACKSPACE, appCursor = false, alt = true)))
        assertArrayEquals(b(0x1B, 0x03), KeyEncoder.text("C", ctrl = true, alt = true))
        // Removing ESC [201~ once would leave ESC [20 followed by 1~, which is another end marker;
        // the expected a CR b shows both are stripped and CR LF is sent as CR.
        assertEquals("\u001b[200~a\rb\u001b[201~", String(KeyEncoder.paste("a\r\nb\u001b[20\u001b[201~1~", bracketed = true)))
    }

    @Test
    fun emulatorKeepsStylesScrollbackAndTheAlternateScreen() {
        val replies = mutableListOf<String>()
        val emu = TerminalEmulator(10, 3, 100) { replies += String(it) }
        // Four lines on a three-row screen push the first into scrollback, which negative row
        // indexes read.
        emu.append("\u001b[1;32mok\u001b[0m 漢\r\n2\r\n3\r\n4")
        assertEquals(listOf("ok 漢", "2", "3", "4"), listOf(emu.lineText(-1), emu.lineText(0), emu.lineText(1), emu.lineText(2)))
        val st = emu.row(-1).st[0]
        assertTrue(Style.fg(st) == 2 && Style.has(st, Style.BOLD))
        assertEquals(TerminalEmulator.WIDE_TAIL, emu.row(-1).cp[4])
        emu.append("\u001b[?1049h\u001b[Hvim")
        assertTrue(emu.altScreenActive)
        assertEquals("vim", emu.lineText(0))
        // Leaving the alternate screen restores the main screen and its cursor: after the 4, the
        // cursor sits at row 2, column 1 counted from 0, reported counting from 1 as 3;2.
        emu.append("\u001b[?1049l\u001b[6n")
        assertEquals("2", emu.lineText(0))
        assertEquals(listOf("\u001b[3;2R"), replies)
        assertEquals("ok 漢\n2", emu.textBetween(-1, 0, 0, 9))
        emu.append("\u001b[H\u001b[M")
        // Deleting the top line with ESC [M moves the 3 up to row 0 without adding the removed
        // line to scrollback, which stays at 1.
        assertEquals(listOf(1, "3"), listOf(emu.scrollbackSize, emu.lineText(0)))
    }
}
