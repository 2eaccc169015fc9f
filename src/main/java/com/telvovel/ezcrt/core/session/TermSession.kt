package com.telvovel.ezcrt.core.session

import com.telvovel.ezcrt.core.term.TerminalEmulator
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * One live session: a transport bridged to an emulator with a reader thread (reads → emulator)
 * and a single writer thread for outgoing bytes, resizes and closing. Listeners fire on the
 * reader thread or on the thread calling [resize]/[close] — callers post into their own (UI)
 * thread if needed.
 */
class TermSession(
    val id: String,
    title: String,
    val transport: Transport,
    cols: Int = 80,
    rows: Int = 24,
    scrollback: Int = 2000,
) {
    enum class State { CONNECTING, CONNECTED, CLOSED, FAILED }

    @Volatile var state: State = State.CONNECTING
        private set
    @Volatile var error: String? = null
        private set
    var title: String = title

    /**
     * Emulator replies go through write, so they are dropped unless the session is CONNECTED.
     */
    val emulator: TerminalEmulator = TerminalEmulator(cols, rows, scrollback) { reply -> write(reply) }

    /**
     * One thread keeps writes, resizes and the transport close in submission order.
     */
    private val writer = Executors.newSingleThreadExecutor { r -> Thread(r, "ezcrt-write-$id").apply { isDaemon = true } }
    private val closed = AtomicBoolean(false)
    private val listeners = CopyOnWriteArrayList<(TermSession) -> Unit>()

    fun addListener(l: (TermSession) -> Unit) { listeners.add(l) }
    fun removeListener(l: (TermSession) -> Unit) { listeners.remove(l) }
    /**
     * A throwing listener is skipped so it cannot break the reader loop or a caller.
     */
    private fun changed() { for (l in listeners) runCatching { l(this) } }

    /**
     * Connects (on a background thread) then pumps bytes into the emulator. [onConnected] runs
     * right after a successful connect (before the read loop).
     */
    fun start(onConnected: (() -> Unit)? = null): Thread {
        val t = Thread({
            try {
                // Captured before connecting to detect a resize made meanwhile.
                val c0 = emulator.columns
                val r0 = emulator.rows
                transport.connect(c0, r0)
                state = State.CONNECTED
                changed()
                onConnected?.invoke()
                // Geometry may have changed while we were connecting.
                if (emulator.columns != c0 || emulator.rows != r0) {
                    // resize() does not forward geometry while CONNECTING, so a change made during
                    // connect is sent here.
                    runCatching { transport.resize(emulator.columns, emulator.rows) }
                }
                val buf = ByteArray(8192)
                val input = transport.input
                while (!closed.get()) {
                    val n = input.read(buf)
                    if (n < 0) break
                    if (n > 0) {
                        emulator.append(buf, 0, n)
                        changed()
                    }
                }
                // If close() already set CLOSED, no closed banner is printed.
                if (state == State.CONNECTED) {
                    state = State.CLOSED
                    emulator.append("\r\n\u001b[2m[session closed]\u001b[0m\r\n")
                }
            } catch (e: Throwable) {
                // Errors after close() come from the torn-down transport and count as CLOSED, not
                // FAILED.
                if (!closed.get()) {
                    error = e.message ?: e.javaClass.simpleName
                    state = State.FAILED
                    emulator.append("\r\n\u001b[31m[${error}]\u001b[0m\r\n")
                } else {
                    state = State.CLOSED
                }
            } finally {
                // Runs on every exit path, so the transport may be closed both here and by
                // close().
                runCatching { transport.close() }
                if (state == State.CONNECTING || state == State.CONNECTED) state = State.CLOSED
                changed()
            }
        }, "ezcrt-read-$id")
        t.isDaemon = true
        t.start()
        return t
    }

    /** Keystrokes/paste bytes → remote. No-op while not connected. */
    fun write(data: ByteArray) {
        // Writes after close() and empty writes are dropped before reaching the writer thread.
        if (closed.get() || data.isEmpty()) return
        writer.execute {
            try {
                if (state == State.CONNECTED) transport.write(data)
            } catch (_: Throwable) {
                // write failures are ignored here
            }
        }
    }

    fun resize(cols: Int, rows: Int) {
        // Equal geometry is a no-op and fires no listeners.
        if (cols == emulator.columns && rows == emulator.rows) return
        emulator.resize(cols, rows)
        if (!closed.get()) writer.execute { runCatching { if (state == State.CONNECTED) transport.resize(cols, rows) } }
        changed()
    }

    fun close() {
        // Only the first call proceeds; later calls return immediately.
        if (!closed.compareAndSet(false, true)) return
        state = State.CLOSED
        // The close is queued behind pending writes; shutdown still runs already queued tasks.
        writer.execute { runCatching { transport.close() } }
        writer.shutdown()
        changed()
    }

    val isAlive: Boolean get() = state == State.CONNECTING || state == State.CONNECTED
}
