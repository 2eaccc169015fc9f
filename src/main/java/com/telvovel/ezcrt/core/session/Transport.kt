package com.telvovel.ezcrt.core.session

import java.io.Closeable
import java.io.IOException
import java.io.InputStream

/**
 * Minimal transport surface for the session core.
 */
interface Transport : Closeable {
    /**
     * Fixed per implementation. Implementations supply connect, input, write and close; resize and
     * describe have default bodies.
     */
    val protocol: Protocol

    /** Opens the connection. */
    @Throws(IOException::class)
    fun connect(cols: Int, rows: Int)

    /** Stream of remote output. Valid after [connect] until [close]. */
    val input: InputStream

    /** Raw bytes written by the terminal toward the remote end (keystrokes, answerbacks). */
    @Throws(IOException::class)
    fun write(data: ByteArray)

    /** Informs the remote end of a new terminal geometry. No-op where unsupported. */
    @Throws(IOException::class)
    fun resize(cols: Int, rows: Int) {}

    /** Human-readable lines describing the connection. */
    fun describe(): List<String> = emptyList()
}
