package com.telvovel.ezcrt

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.ext.junit.rules.ActivityScenarioRule
import androidkeystore.AndroidKeyStoreStub
import com.telvovel.ezcrt.ui.MainActivity

typealias AppRule = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

/** The host's part: the device keystore stand-in. */
fun installHost() = AndroidKeyStoreStub.install()

val AppRule.app get() = activity.application as EzCrtApp

/** The text field labelled [label]. */
fun AppRule.field(label: String): SemanticsNodeInteraction = onNode(hasSetTextAction() and hasText(label))

/** Waits (real time: sessions run on their own threads) until [cond] holds. */
fun AppRule.waitFor(what: String, timeoutMs: Long = 20_000, cond: () -> Boolean) {
    try { waitUntil(timeoutMs) { cond() } } catch (e: Throwable) { throw AssertionError("timed out waiting for $what", e) }
}

fun AppRule.waitForText(text: String, substring: Boolean = false, timeoutMs: Long = 20_000) =
    waitFor("'$text'", timeoutMs) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
