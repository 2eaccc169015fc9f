/*
 * Provides terminal helpers that other tests share: finding the shown TerminalView, typing a line
 * into it, and reading a session's screen lines. The tests here use those helpers to run a real
 * local shell. One test checks a command's output and that the session closes on exit. The other
 * checks, over 25 commands, that each echoed command line is followed directly by its output, and
 * then that a line cancelled with Ctrl-C is never run.
 */
package com.telvovel.ezcrt

import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.telvovel.ezcrt.core.session.TermSession
import com.telvovel.ezcrt.ui.MainActivity
import com.telvovel.ezcrt.ui.TerminalView
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/**
 * Searches the view tree depth first, in child order.
 */
fun View.terminalViews(): List<TerminalView> = when (this) {
    is TerminalView -> listOf(this)
    is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).terminalViews() }
    else -> emptyList()
}

/** The terminal views, once the terminal screen has composed one. */
fun AppRule.shownTerminalViews(): List<TerminalView> {
    waitFor("the terminal view") { activity.window.decorView.terminalViews().isNotEmpty() }
    return activity.window.decorView.terminalViews()
}

/** Types [text] into the terminal the way the soft keyboard does, then Enter as a hardware key. */
fun AppRule.typeLine(text: String) {
    val view = shownTerminalViews().first()
    runOnUiThread {
        view.onCreateInputConnection(EditorInfo()).commitText(text, 1)
        view.onKeyDown(KeyEvent.KEYCODE_ENTER, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
    }
}

fun TermSession.lines() = emulator.screenText().lines()

@RunWith(AndroidJUnit4::class)
class LocalShellTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Before
    fun host() = installHost()

    @Test
    fun localShellRunsTypedLinesAndEndsOnExit() {
        compose.onNodeWithText("Local shell").performClick()
        val session = compose.app.sessions.tabs.value.single().session
        compose.waitFor("the shell") { session.state == TermSession.State.CONNECTED }
        compose.typeLine("echo hi")
        // Looks for a line that is exactly hi, which the echoed line "echo hi" does not match.
        compose.waitFor("hi on its own line") { "hi" in session.lines() }
        compose.typeLine("exit")
        compose.waitFor("session closed") { session.state == TermSession.State.CLOSED }
        assertTrue(session.emulator.screenText().contains("[session closed]"))
    }

    @Test
    fun echoComesBeforeOutputAndCtrlCDropsTheLine() {
        compose.onNodeWithText("Local shell").performClick()
        val session = compose.app.sessions.tabs.value.single().session
        compose.waitFor("the shell") { session.state == TermSession.State.CONNECTED }
        repeat(25) { i ->
            compose.typeLine("echo order-$i.")
            // Three parts mean the marker appears twice, once in the echoed command and once in
            // the output. The trailing dot stops order-1. from matching inside order-13.
            compose.waitFor("order-$i.") { session.emulator.screenText().split("order-$i.").size == 3 }
            assertTrue(session.emulator.screenText(), "echo order-$i.\norder-$i." in session.emulator.screenText())
        }

        val view = compose.shownTerminalViews().first()
        // The text is committed without Enter, so the line stays pending.
        compose.runOnUiThread { view.onCreateInputConnection(EditorInfo()).commitText("echo dropped", 1) }
        compose.onNodeWithText("↑").performClick()
        compose.onNodeWithText("CTRL").performClick()
        // With CTRL active, the committed c must reach the shell as Ctrl-C.
        compose.runOnUiThread { view.onCreateInputConnection(EditorInfo()).commitText("c", 1) }
        compose.typeLine("echo kept")
        compose.waitFor("kept") { "kept" in session.lines() }
        // The pending line is echoed with the up arrow shown as ^[[A and the interrupt shown as
        // ^C.
        assertTrue(session.lines().any { it.endsWith("echo dropped^[[A^C") })
        assertTrue(session.lines().none { "dropped" in it && !it.endsWith("^C") })
    }
}
