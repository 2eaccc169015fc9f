package com.telvovel.ezcrt.core.serial

import com.telvovel.ezcrt.core.session.Protocol
import com.telvovel.ezcrt.core.session.Transport
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Session transport over a serial port: raw bytes in, raw bytes out. [connect] cols/rows are
 * ignored — serial has no terminal size; emulator-side resizes fall through to the default no-op
 * [resize].
 */
class SerialTransport(
    private val port: SerialPortIo,
    val config: SerialConfig,
) : Transport {

    override val protocol: Protocol = Protocol.SERIAL

    // Local-echo bytes (already converted to wire bytes) queued for the next read call.
    private val echo = LinkedBlockingQueue<ByteArray>()

    private val open = AtomicBoolean(false)

    @Throws(IOException::class)
    override fun connect(cols: Int, rows: Int) {
        val errs = config.errors()
        // An invalid config fails with every error message joined by spaces, before the port is
        // opened.
        require(errs.isEmpty()) { errs.joinToString(" ") }
        port.open(config)
        // Set only after the port opened successfully; the read loop returns -1 while this is
        // false.
        open.set(true)
    }

    override val input: InputStream = object : InputStream() {
        override fun read(): Int {
            val one = ByteArray(1)
            val n = read(one, 0, 1)
            return if (n < 0) -1 else one[0].toInt() and 0xFF
        }

        override fun read(b: ByteArray, off: Int, len: Int): Int {
            while (open.get()) {
                // Queued local echo is served before port data.
                echo.poll()?.let { e ->
                    val n = minOf(len, e.size)
                    System.arraycopy(e, 0, b, off, n)
                    return n
                }
                // At most 4096 bytes are read from the port per call, whatever len is.
                val tmp = ByteArray(minOf(len, 4096))
                val n = try {
                    // Any port exception ends the stream with -1 rather than propagating, so the
                    // session sees an end of stream.
                    port.read(tmp, 200)
                } catch (_: Exception) {
                    -1
                }
                if (n < 0) return -1
                if (n > 0) {
                    System.arraycopy(tmp, 0, b, off, n)
                    return n
                }
                // n == 0: read timeout; loop re-polls the echo queue (polling interval ≈ 200 ms)
            }
            // Reached once close() clears the flag; the session's read loop then stops.
            return -1
        }
    }

    @Throws(IOException::class)
    override fun write(data: ByteArray) {
        // Echo uses the translated bytes, so the local view shows what actually went on the wire.
        val out = config.translateOutgoing(data)
        port.write(out, 2000)
        // Queued only after the port write returned; a failed write echoes nothing.
        if (config.localEcho) echo.add(out)
    }

    /** Transmits a break condition on the port. */
    fun sendBreak() = port.sendBreak()

    override fun describe(): List<String> = listOf(
        "Serial ${port.description}",
        config.shorthand(),
        "Enter sends ${config.enter.label}" + if (config.localEcho) ", local echo" else "",
    )

    override fun close() {
        // Cleared first so a blocked read exits after its current 200 ms timeout; port close
        // errors are swallowed.
        open.set(false)
        runCatching { port.close() }
    }
}
