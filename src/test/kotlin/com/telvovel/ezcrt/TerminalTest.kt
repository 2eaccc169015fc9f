/*
 * Exercises the terminal UI on an 800 by 600 dp Robolectric screen, using local shell tabs and a
 * Telnet peer. Tests open sessions from the host list and wait for TermSession state. They then
 * drive TerminalView directly on the UI thread with touch, key and input-connection events, and
 * check what reaches the emulator, the clipboard, the store or the peer. The areas covered are
 * split panes, the tab list and closing, colour parsing, copy and selection, session info, font
 * size, the extra-key bar, paste framing and reconnecting.
 */
package com.telvovel.ezcrt

import android.content.ClipData
import android.content.ClipboardManager
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.inputmethod.EditorInfo
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.telvovel.ezcrt.core.session.TermSession
import com.telvovel.ezcrt.core.term.Style
import com.telvovel.ezcrt.data.HostEntry
import com.telvovel.ezcrt.data.HostProto
import com.telvovel.ezcrt.ui.MainActivity
import com.telvovel.ezcrt.ui.TerminalView
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w800dp-h600dp")
class TerminalTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Before
    fun host() = installHost()

    /**
     * Read fresh on each use, since the list value is replaced as tabs open and close.
     */
    private val tabs get() = compose.app.sessions.tabs.value
    private val clipboard get() = compose.activity.getSystemService(ClipboardManager::class.java)
    private fun views() = compose.activity.window.decorView.terminalViews()

    private fun openShell(): TermSession {
        // While a tab is open the terminal covers the host list, so the test goes Home first.
        if (tabs.isNotEmpty()) compose.onNodeWithContentDescription("Home").performClick()
        compose.onNodeWithText("Local shell").performClick()
        return tabs.last().session.also { s -> compose.waitFor("the shell") { s.state == TermSession.State.CONNECTED } }
    }

    @Test
    fun tabsSplitPanesAndClosing() {
        val first = openShell()
        val second = openShell()
        // On this wide screen, two views appear once the second tab is open.
        compose.waitFor("two panes side by side") { views().size == 2 }
        // Sorts the views by their left edge in the window; getLocationInWindow puts x at index 0.
        val (left, right) = views().sortedBy { IntArray(2).also(it::getLocationInWindow)[0] }
        // The newer session sits on the left and the older one on the right.
        assertEquals(listOf(second.id, first.id), listOf(left.session?.id, right.session?.id))

        // Tapping the right pane makes it the target for the extra keys.
        compose.runOnUiThread { tap(right) }
        compose.onNodeWithText("|").performClick()
        // The | key reaches the first session's shell, which echoes it at the end of a line, and
        // does not reach the second.
        compose.waitFor("the key in the tapped pane") { first.lines().any { it.endsWith("|") } }
        assertTrue(second.lines().none { it.endsWith("|") })

        compose.onNodeWithContentDescription("Home").performClick()
        compose.onNodeWithText("Open tabs (2)").performClick()
        compose.onAllNodesWithContentDescription("Close")[0].performClick()
        assertEquals(listOf(second.id), tabs.map { it.id })
        assertEquals(TermSession.State.CLOSED, first.state)
        // Resizing a closed session must not throw, because a layout pass can still arrive after
        // closing.
        first.resize(100, 30) // a late layout of the closed tab
        compose.onNodeWithContentDescription("Close").performClick()
        // Closing the last tab returns to the host list.
        compose.onNodeWithText("Saved hosts").assertExists()
    }

    /**
     * Down, then up 50 ms later at the same point, which makes a short tap.
     */
    private fun tap(v: TerminalView, x: Float = 5f, y: Float = 5f) {
        val t = SystemClock.uptimeMillis()
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0))
    }

    /**
     * Checks SGR colour parsing, the copy of the whole screen, a long-press drag selection, the
     * session info dialog, and that a font change is saved to settings.
     */
    @Test
    fun coloursCopySelectionSessionInfoAndFontSize() {
        val s = openShell()
        // printf receives \033[31m (SGR 31, red foreground) and \033[0m (reset); the Kotlin
        // escapes keep the backslashes for printf.
        compose.typeLine("printf '\\033[31mred\\033[0m\\n'; echo hello-there")
        // The interactive shell prompts again after the output; the screen is still once the prompt is in.
        compose.waitFor("the output and the next prompt") { s.lines().let { "hello-there" in it && it[it.indexOf("hello-there") + 1].isNotBlank() } }
        val redRow = (0 until s.emulator.rows).map { s.emulator.row(it) }.first { it.text() == "red" }
        // SGR 31 selects palette entry 1 for the first cell of the red row.
        assertEquals(1, Style.fg(redRow.st[0]))

        compose.onNodeWithContentDescription("More").performClick()
        compose.onNodeWithText("Copy screen text").performClick()
        assertEquals(s.emulator.screenText(), clipboard.primaryClip!!.getItemAt(0).text)

        val view = views().single()
        val y = s.lines().indexOf("hello-there")
        // Cell size is the view size divided by the grid, so cell (col, row) is centred at
        // col*colW+colW/2 and row*rowH+rowH/2.
        val rowH = view.height.toFloat() / s.emulator.rows
        val colW = view.width.toFloat() / s.emulator.columns
        compose.runOnUiThread {
            val t = SystemClock.uptimeMillis()
            val at = { col: Int -> colW * col + colW / 2 }
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at(0), rowH * y + rowH / 2, 0))
            // Advancing the main looper a second while the finger is down lets the press register
            // as a long press.
            shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS)
            // Dragging to column 4 covers columns 0 to 4, which are the five letters of hello.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 1100, MotionEvent.ACTION_MOVE, at(4), rowH * y + rowH / 2, 0))
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 1200, MotionEvent.ACTION_UP, at(4), rowH * y + rowH / 2, 0))
        }
        compose.onNodeWithText("COPY").performClick()
        assertEquals("hello", clipboard.primaryClip!!.getItemAt(0).text)

        compose.onNodeWithContentDescription("More").performClick()
        compose.onNodeWithText("Session info").performClick()
        compose.onNodeWithText("State: connected").assertExists()
        // Every line from describe() is shown in the dialog.
        s.transport.describe().forEach { compose.onNodeWithText(it).assertExists() }
        compose.onNodeWithText("OK").performClick()

        // Calls the view's font-change callback directly; the new size has to land in the store's
        // settings.
        compose.runOnUiThread { view.onFontChange!!(20f) }
        assertEquals(20f, compose.app.store.settings.value.fontSp)
    }

    /**
     * With DeadGraveShadow in place, it checks the CTRL latch, a dead grave key, application
     * cursor keys and paste framing byte by byte at a Telnet peer, and then checks that Reconnect
     * replaces the ended tab.
     */
    @Test
    @Config(shadows = [DeadGraveShadow::class])
    fun keysAndPasteReachTheRemoteAndAnEndedHostReconnects() {
        TelnetPeer().use { peer ->
            compose.app.store.saveHost(HostEntry(name = "board", proto = HostProto.TELNET, host = "127.0.0.1", port = peer.port))
            compose.onNodeWithText("board").performClick()
            // Telnet hosts ask before connecting.
            compose.onNodeWithText("Connect anyway").performClick()
            val s = tabs.single().session
            compose.waitFor("the banner") { "Welcome to the test box" in s.lines() }

            // CTRL latches, so the next committed character, c, is sent as its control code.
            compose.onNodeWithText("CTRL").performClick()
            compose.runOnUiThread { views().single().onCreateInputConnection(EditorInfo()).commitText("c", 1) }
            compose.onNodeWithText("-").performClick()
            // Sent as a raw key down, so it goes through the view's key handling rather than the
            // input connection.
            compose.runOnUiThread { views().single().onKeyDown(KeyEvent.KEYCODE_GRAVE, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_GRAVE)) }
            // DECCKM on (ESC [ ? 1 h) switches the cursor keys to application mode, so the ↑ key
            // then sends ESC O A instead of ESC [ A.
            peer.send("\u001b[?1h")
            compose.waitFor("application cursor keys") { s.emulator.applicationCursorKeys }
            compose.onNodeWithText("↑").performClick()
            // Two lines on the clipboard, so the paste contains a line break.
            clipboard.setPrimaryClip(ClipData.newPlainText("t", "a\nb"))
            compose.onNodeWithContentDescription("Paste").performClick()
            // CTRL latches for one key only: c goes out as 0x03, - as itself, a dead key as nothing; the CR of the paste is framed as CR NUL.
            val expected = byteArrayOf(0x03, '-'.code.toByte(), 0x1B, 'O'.code.toByte(), 'A'.code.toByte(), 'a'.code.toByte(), 0x0D, 0, 'b'.code.toByte())
            // Waits for at least as many bytes, then requires an exact match, so any extra byte
            // fails the test.
            compose.waitFor("the bytes at the server") { peer.received().size >= expected.size }
            assertArrayEquals(expected, peer.received())

            peer.hangUp()
            // The server closing its socket ends the session.
            compose.waitFor("the session to end") { !s.isAlive }
            compose.onNodeWithContentDescription("More").performClick()
            compose.onNodeWithText("Reconnect").performClick()
            // Reconnect puts a new session in place of the ended tab rather than adding a second
            // tab.
            compose.waitFor("a fresh tab for the host") { tabs.size == 1 && tabs[0].session !== s }
            assertNotEquals(s.id, tabs[0].id)
            // The host is the same, so the title carries over while the id is new.
            assertEquals(s.title, tabs[0].session.title)
        }
    }
}
