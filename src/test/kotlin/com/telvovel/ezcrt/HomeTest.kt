/*
 * Checks that a fresh start of MainActivity shows the home heading, the empty-list hint and the
 * five action labels. Each text is asserted separately, so the first one missing fails the test.
 */
package com.telvovel.ezcrt

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.telvovel.ezcrt.ui.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class HomeTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsOnHome() {
        for (t in listOf("Saved hosts", "No saved hosts yet. Tap New host to add one.", "New host", "Local shell", "Serial", "Keys", "Settings")) {
            compose.onNodeWithText(t).assertIsDisplayed()
        }
    }
}
