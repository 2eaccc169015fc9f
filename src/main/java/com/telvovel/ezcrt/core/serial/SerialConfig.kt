package com.telvovel.ezcrt.core.serial

import java.io.ByteArrayOutputStream

/**
 * Serial line settings plus terminal handling. The [shorthand] form (`9600 8N1`)
 * uses the Parity/StopBits initials — `N O E M S` / `1 1.5 2` — and is read
 * back by [parse].
 */
data class SerialConfig(
    val baud: Int = 9600,
    val dataBits: Int = 8,
    val parity: Parity = Parity.NONE,
    val stopBits: StopBits = StopBits.ONE,
    /** What Enter sends. */
    val enter: Enter = Enter.CR,
    val localEcho: Boolean = false,
    /** Modem control lines. */
    val dtr: Boolean = true,
    val rts: Boolean = true,
) {

    /**
     * Each short char must be unique and match the [NOEMS] class in parse.
     */
    enum class Parity(val short: Char) { NONE('N'), ODD('O'), EVEN('E'), MARK('M'), SPACE('S') }
    enum class StopBits(val label: String) { ONE("1"), ONE_POINT_FIVE("1.5"), TWO("2") }

    /** What Enter sends: CR, LF or CR+LF. */
    enum class Enter(val bytes: ByteArray, val label: String) {
        CR(byteArrayOf(0x0D), "CR"),
        LF(byteArrayOf(0x0A), "LF"),
        CRLF(byteArrayOf(0x0D, 0x0A), "CR+LF"),
    }

    /**
     * The defaults give "9600 8N1"; parse reads this form back.
     */
    fun shorthand(): String = "$baud $dataBits${parity.short}${stopBits.label}"

    /** Translate outbound CR into the configured Enter sequence. */
    fun translateOutgoing(data: ByteArray): ByteArray {
        // Returns the same array, not a copy, when nothing needs translating.
        if (enter == Enter.CR || data.none { it == 0x0D.toByte() }) return data
        val out = ByteArrayOutputStream(data.size + 4)
        for (b in data) {
            // With CRLF, [0x41, 0x0D] becomes [0x41, 0x0D, 0x0A]. LF bytes pass unchanged.
            if (b == 0x0D.toByte()) out.write(enter.bytes) else out.write(b.toInt())
        }
        return out.toByteArray()
    }

    fun errors(): List<String> = buildList {
        if (baud !in 50..4_000_000) add("Baud rate must be between 50 and 4,000,000.")
        if (dataBits !in 5..8) add("Data bits must be 5, 6, 7 or 8.")
        if (stopBits == StopBits.ONE_POINT_FIVE && dataBits != 5) add("1.5 stop bits only works with 5 data bits.")
    }

    companion object {
        /** The quick-pick baud rates. */
        val COMMON_BAUDS = listOf(300, 1200, 2400, 4800, 9600, 19200, 38400, 57600,
            115200, 230400, 460800, 921600)

        /** Parses `9600 8N1`. Errors are user-readable. */
        fun parse(s: String): SerialConfig {
            // Lower case such as "9600 8n1" is accepted; parity is upper-cased below.
            val m = Regex("^\\s*(\\d+)\\s+([5-8])([NOEMS])(1\\.5|1|2)\\s*$", RegexOption.IGNORE_CASE)
                .find(s) ?: throw IllegalArgumentException("Use e.g. 9600 8N1")
            val (baud, bits, parity, stop) = m.destructured
            // Only the shape is checked here, so callers run errors() for range and 1.5-stop
            // rules. Enter, echo, DTR and RTS keep their defaults.
            return SerialConfig(
                baud = baud.toInt(),
                dataBits = bits.toInt(),
                parity = Parity.entries.first { it.short == parity.uppercase()[0] },
                stopBits = StopBits.entries.first { it.label == stop },
            )
        }
    }
}
