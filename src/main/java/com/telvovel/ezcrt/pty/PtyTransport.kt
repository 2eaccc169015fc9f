package com.telvovel.ezcrt.pty

import android.content.Context
import com.telvovel.ezcrt.core.session.Protocol
import com.telvovel.ezcrt.core.session.Transport
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.util.concurrent.LinkedBlockingQueue

/**
 * The device's shell in the app's files dir. A shell process has pipes, not a terminal, so this
 * transport does what a terminal's line discipline would: it echoes what is typed, lets Backspace
 * edit the line and Ctrl+C drop it, sends the line on Enter, and turns the shell's LF into CR LF for
 * the emulator.
 */
class PtyTransport(private val context: Context) : Transport {

    override val protocol = Protocol.LOCAL

    private val shell = listOf("/system/bin/sh", "/bin/sh").firstOrNull { File(it).canExecute() } ?: "sh"
    private lateinit var process: Process
    // Output for the emulator: shell output and local echo, in order; an empty chunk is the end.
    private val chunks = LinkedBlockingQueue<ByteArray>()
    private var pending = ByteArray(0)
    private var pendingPos = 0
    private val line = ByteArrayOutputStream()

    override val input: InputStream = object : InputStream() {
        override fun read(): Int {
            val one = ByteArray(1)
            return if (read(one, 0, 1) < 0) -1 else one[0].toInt() and 0xFF
        }

        override fun read(b: ByteArray, off: Int, len: Int): Int {
            if (pendingPos >= pending.size) {
                pending = chunks.take()
                pendingPos = 0
                if (pending.isEmpty()) { chunks.add(pending); return -1 }
            }
            val n = minOf(len, pending.size - pendingPos)
            System.arraycopy(pending, pendingPos, b, off, n)
            pendingPos += n
            return n
        }
    }

    override fun connect(cols: Int, rows: Int) {
        val dir = context.filesDir
        process = ProcessBuilder(shell, "-i").directory(dir).redirectErrorStream(true).apply {
            environment()["HOME"] = dir.path
            environment()["TERM"] = "dumb"
        }.start()
        Thread({
            val buf = ByteArray(8192)
            process.inputStream.use { out ->
                while (true) {
                    val n = runCatching { out.read(buf) }.getOrDefault(-1)
                    if (n < 0) break
                    chunks.add(crlf(buf, n))
                }
            }
            chunks.add(ByteArray(0))
        }, "ezcrt-shell-out").apply { isDaemon = true }.start()
    }

    private fun crlf(buf: ByteArray, n: Int): ByteArray {
        val o = ByteArrayOutputStream(n + 16)
        for (i in 0 until n) { if (buf[i] == LF) o.write(CR.toInt()); o.write(buf[i].toInt()) }
        return o.toByteArray()
    }

    @Synchronized
    override fun write(data: ByteArray) {
        val echo = ByteArrayOutputStream()
        for (b in data) when (b) {
            CR, LF -> {
                // The echo is queued before the shell has the line, so its answer comes after it.
                echo.write(byteArrayOf(CR, LF))
                chunks.add(echo.toByteArray()); echo.reset()
                line.write(LF.toInt())
                process.outputStream.apply { write(line.toByteArray()); flush() }
                line.reset()
            }
            DEL, BS -> {
                // Drop the last character, with its UTF-8 continuation bytes.
                val bytes = line.toByteArray()
                var end = bytes.size
                while (end > 0 && (bytes[end - 1].toInt() and 0xC0) == 0x80) end--
                if (end > 0) {
                    line.reset(); line.write(bytes, 0, end - 1)
                    // A control byte was echoed as two cells (^X).
                    repeat(if (bytes[end - 1] in 0 until 0x20 && bytes[end - 1] != TAB) 2 else 1) { echo.write(byteArrayOf(BS, ' '.code.toByte(), BS)) }
                }
            }
            // Ctrl+C drops the line being typed.
            ETX -> { echo.write("^C\r\n".toByteArray()); line.reset() }
            else -> {
                line.write(b.toInt())
                // Other control bytes echo in caret form, as a terminal does: ESC as ^[.
                if (b in 0 until 0x20 && b != TAB) echo.write(byteArrayOf('^'.code.toByte(), (b + 0x40).toByte())) else echo.write(b.toInt())
            }
        }
        if (echo.size() > 0) chunks.add(echo.toByteArray())
    }

    override fun describe() = listOf("Local shell $shell", "in ${context.filesDir.path}")

    override fun close() {
        if (::process.isInitialized) process.destroy()
    }

    private companion object {
        const val CR: Byte = 0x0D
        const val LF: Byte = 0x0A
        const val BS: Byte = 0x08
        const val DEL: Byte = 0x7F
        const val TAB: Byte = 0x09
        const val ETX: Byte = 0x03
    }
}
