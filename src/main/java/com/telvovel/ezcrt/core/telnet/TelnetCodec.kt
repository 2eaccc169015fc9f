package com.telvovel.ezcrt.core.telnet

import java.io.ByteArrayOutputStream

/**
 * A complete-enough TELNET (RFC 854) endpoint:
 *
 *  - un-escapes IAC IAC to 0xFF, including across read boundaries
 *  - answers negotiations: ECHO, SUPPRESS-GO-AHEAD, BINARY, TERMINAL-TYPE, NAWS
 *  - follows the CR-NUL / CR-LF rules for CR on the wire
 *  - emits window-size subnegotiations (NAWS) on resize when the peer asked
 *
 * Bytes that are not part of the protocol (normal text, ANSI escapes) pass through
 * untouched. The codec is fed reads and returns the clean payload plus any bytes that
 * must be written back (negotiation replies) — it never touches a socket itself.
 */
class TelnetCodec(
    private val terminalType: String = "XTERM-256COLOR",
    private var cols: Int = 80,
    private var rows: Int = 24,
) {
    companion object {
        const val IAC = 255
        const val DONT = 254
        const val DO = 253
        const val WONT = 252
        const val WILL = 251
        const val SB = 250
        const val SE = 240

        const val OPT_BINARY = 0
        const val OPT_ECHO = 1
        const val OPT_SGA = 3
        const val OPT_TTYPE = 24
        const val OPT_NAWS = 31

        const val TTYPE_IS = 0
        const val TTYPE_SEND = 1

        const val GA = 249
        const val NOP = 241
    }

    /** ordered bytes we open with: who we WILL do, who we DO */
    fun greeting(): ByteArray = bytes(
        IAC, WILL, OPT_NAWS,
        IAC, WILL, OPT_TTYPE,
        IAC, DO, OPT_SGA,
        IAC, DO, OPT_ECHO,
    )

    private fun bytes(vararg v: Int) = ByteArray(v.size) { v[it].toByte() }

    data class Decoded(val data: ByteArray, val reply: ByteArray)

    // option states as seen by us
    val localEnabled = mutableSetOf<Int>()   // options the peer asked us to DO and we accepted
    val remoteEnabled = mutableSetOf<Int>()  // they WILL'd these
    val remoteEchoes get() = remoteEnabled.contains(OPT_ECHO)
    // Whether the data bytes we write go out raw: true once BINARY is enabled on our side.
    val binaryOut get() = localEnabled.contains(OPT_BINARY)

    private enum class S { DATA, IAC, CMD, SB, SB_IAC }
    /**
     * Parser state survives between decode() calls, so an IAC sequence split across two reads is
     * still recognised.
     */
    private var st = S.DATA
    private var cmd = 0
    private val sb = ByteArrayOutputStream()
    private var lastWasCr = false   // for parsing inbound framing (CR-NUL / CR-LF)

    /** Parse a chunk of inbound bytes into clean terminal data + a reply to send. */
    fun decode(buf: ByteArray, off: Int = 0, len: Int = buf.size): Decoded {
        val data = ByteArrayOutputStream(len)
        val reply = ByteArrayOutputStream()
        var i = off
        val end = off + len
        while (i < end) {
            // Kotlin bytes are signed; masking maps them to 0..255 so comparisons against IAC
            // (255) and the other codes work.
            val b = buf[i].toInt() and 0xFF
            when (st) {
                S.DATA -> when {
                    b == IAC -> st = S.IAC
                    // suppress NUL that follows a bare CR received with BINARY off (RFC 854)
                    lastWasCr && b == 0 -> lastWasCr = false
                    else -> { lastWasCr = (b == 0x0D && !remoteEnabled.contains(OPT_BINARY)); data.write(b) }
                }
                S.IAC -> when (b) {
                    IAC -> { data.write(IAC); st = S.DATA }   // escaped 0xFF
                    WILL, WONT, DO, DONT -> { cmd = b; st = S.CMD }
                    SB -> { sb.reset(); st = S.SB }
                    GA, NOP -> st = S.DATA                     // ignore
                    else -> st = S.DATA
                }
                S.CMD -> { negotiate(cmd, b, reply); st = S.DATA }
                S.SB -> when (b) {
                    IAC -> st = S.SB_IAC
                    else -> if (sb.size() < 1024) sb.write(b)  // cap runaway SB
                }
                S.SB_IAC -> when (b) {
                    SE -> { subnegotiation(sb.toByteArray(), reply); st = S.DATA }
                    IAC -> { sb.write(IAC); st = S.SB }
                    else -> st = S.DATA
                }
            }
            i++
        }
        return Decoded(data.toByteArray(), reply.toByteArray())
    }

    private fun negotiate(cmd: Int, opt: Int, reply: ByteArrayOutputStream) {
        when (cmd) {
            WILL -> {
                // Accept SGA, ECHO and BINARY; everything else is declined.
                when (opt) {
                    OPT_SGA, OPT_ECHO, OPT_BINARY -> {
                        // SGA and ECHO were already requested with DO in the greeting, so their
                        // WILL is an answer; only a first WILL BINARY needs a DO back.
                        if (remoteEnabled.add(opt) && opt == OPT_BINARY) {
                            reply.write(bytes(IAC, DO, opt))
                        }
                    }
                    else -> reply.write(bytes(IAC, DONT, opt))
                }
            }
            // A DONT is sent only when the option actually changed state, the same loop guard as
            // above.
            WONT -> if (remoteEnabled.remove(opt)) reply.write(bytes(IAC, DONT, opt))
            DO -> {
                when (opt) {
                    OPT_BINARY, OPT_SGA, OPT_TTYPE, OPT_NAWS -> {
                        // TTYPE and NAWS were already offered with WILL in the greeting
                        if (localEnabled.add(opt) && opt != OPT_NAWS && opt != OPT_TTYPE) reply.write(bytes(IAC, WILL, opt))
                        // The current size is sent on every DO NAWS, even a repeated one.
                        if (opt == OPT_NAWS) reply.write(naws())
                    }
                    else -> reply.write(bytes(IAC, WONT, opt))
                }
            }
            DONT -> if (localEnabled.remove(opt)) reply.write(bytes(IAC, WONT, opt))
        }
    }

    private fun subnegotiation(d: ByteArray, reply: ByteArrayOutputStream) {
        if (d.size >= 2 && (d[0].toInt() and 0xFF) == OPT_TTYPE && d[1].toInt() == TTYPE_SEND) {
            reply.write(bytes(IAC, SB, OPT_TTYPE, TTYPE_IS))
            reply.write(terminalType.toByteArray(Charsets.US_ASCII))
            reply.write(bytes(IAC, SE))
        }
    }

    /** Update the window size and, if NAWS is active, return the subnegotiation to write. */
    fun resize(cols: Int, rows: Int): ByteArray {
        this.cols = cols; this.rows = rows
        // Empty when NAWS is not enabled, so callers write nothing.
        return if (localEnabled.contains(OPT_NAWS)) naws() else ByteArray(0)
    }

    private fun naws(): ByteArray {
        val o = ByteArrayOutputStream()
        o.write(bytes(IAC, SB, OPT_NAWS))
        // 16-bit values: any 0xFF byte must be IAC-doubled
        for (v in intArrayOf(cols shr 8, cols and 0xFF, rows shr 8, rows and 0xFF)) {
            o.write(v); if (v == IAC) o.write(IAC)
        }
        o.write(bytes(IAC, SE))
        return o.toByteArray()
    }

    /** Frame outbound keystrokes: escape 0xFF; a bare CR is followed by NUL unless binary is on. */
    fun encode(data: ByteArray): ByteArray {
        val o = ByteArrayOutputStream(data.size + 8)
        var i = 0
        while (i < data.size) {
            val b = data[i].toInt() and 0xFF
            when {
                b == IAC -> { o.write(IAC); o.write(IAC) }
                b == 0x0D -> {
                    o.write(0x0D)
                    if (!binaryOut) {
                        // CR LF passes as is; any other CR goes out as CR NUL
                        val next = data.getOrNull(i + 1)?.toInt()?.and(0xFF)
                        if (next != 0x0A) o.write(0x00)
                    }
                }
                else -> o.write(b)
            }
            i++
        }
        return o.toByteArray()
    }
}
