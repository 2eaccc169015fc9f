package com.telvovel.ezcrt.core.serial

import java.io.IOException

/**
 * The byte-level contract every serial backend fulfils.
 */
interface SerialPortIo {
    /** Human-readable name of the port. */
    val description: String

    @Throws(IOException::class)
    fun open(config: SerialConfig)

    /**
     * @return bytes read (1..[buf].size), or 0 if nothing arrived within [timeoutMs].
     */
    fun read(buf: ByteArray, timeoutMs: Int): Int

    /** Writes [data], bounded by [timeoutMs]. */
    @Throws(IOException::class)
    fun write(data: ByteArray, timeoutMs: Int)

    /** Sends a break condition. Default no-op. */
    fun sendBreak() {}

    fun close()
}
