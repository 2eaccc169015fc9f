/*
 * Carries TELNET over a plain TCP socket behind the Transport contract, with TelnetCodec doing all
 * protocol work. connect sends the codec's opening negotiation; write frames keystrokes through
 * the codec; resize sends a window-size subnegotiation only when the codec returns one. Reads pull
 * raw socket bytes, decode them, write any negotiation replies back at once, and hand out the
 * clean payload. Every write to the socket locks on the transport, so replies never interleave
 * with keystrokes. connect must run first, since the codec and streams are set only there.
 */
package com.telvovel.ezcrt.core.telnet

import com.telvovel.ezcrt.core.session.Protocol
import com.telvovel.ezcrt.core.session.Transport
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import kotlin.math.min

/** Cleartext TELNET transport; described as UNENCRYPTED. */
class TelnetTransport(
    private val host: String,
    private val port: Int = 23,
    private val connectTimeoutMs: Int = 15_000,
) : Transport {

    override val protocol = Protocol.TELNET
    private val socket = Socket()
    private lateinit var codec: TelnetCodec
    private lateinit var raw: InputStream
    private lateinit var out: OutputStream
    /**
     * Decoded payload not yet returned to a reader, with decodedPos marking how much of it has
     * been consumed.
     */
    private var decoded = ByteArray(0)
    private var decodedPos = 0

    override val input: InputStream by lazy {
        object : InputStream() {
            override fun read(): Int {
                val one = ByteArray(1)
                val n = read(one, 0, 1)
                return if (n < 0) -1 else one[0].toInt() and 0xFF
            }

            override fun read(b: ByteArray, off: Int, len: Int): Int {
                // A chunk can decode to no payload at all, for example one holding only IAC DO
                // NAWS, so reading repeats until there is data or end of stream.
                while (decodedPos >= decoded.size) {
                    val buf = ByteArray(8192)
                    val n = raw.read(buf)
                    if (n < 0) return -1
                    val d = codec.decode(buf, 0, n)
                    if (d.reply.isNotEmpty()) synchronized(this@TelnetTransport) {
                        out.write(d.reply); out.flush()
                    }
                    decoded = d.data
                    decodedPos = 0
                }
                // For example, 10 decoded bytes read with len 4 come back as 4, 4 and then 2.
                val count = min(len, decoded.size - decodedPos)
                System.arraycopy(decoded, decodedPos, b, off, count)
                decodedPos += count
                return count
            }
        }
    }

    override fun connect(cols: Int, rows: Int) {
        socket.connect(InetSocketAddress(host, port), connectTimeoutMs)
        socket.tcpNoDelay = true
        // Urgent data (the DM of a server's IAC DM) stays in the stream, where the codec drops it.
        socket.oobInline = true
        codec = TelnetCodec(cols = cols, rows = rows)
        out = socket.getOutputStream()
        raw = socket.getInputStream()
        synchronized(this) { out.write(codec.greeting()); out.flush() }
    }

    override fun write(data: ByteArray) {
        synchronized(this) { out.write(codec.encode(data)); out.flush() }
    }

    override fun resize(cols: Int, rows: Int) {
        val naws = codec.resize(cols, rows)
        if (naws.isNotEmpty()) synchronized(this) { out.write(naws); out.flush() }
    }

    override fun describe() = listOf("Telnet $host:$port — UNENCRYPTED")

    override fun close() { runCatching { socket.close() } }
}
