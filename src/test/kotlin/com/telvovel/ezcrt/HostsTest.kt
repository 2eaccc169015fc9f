/*
 * Drives the host editor through the UI and checks both the screen and the Store behind it.
 * addHost fills in the New host form and saves it, optionally ticking the save-password switch.
 * The tests then read the store directly, reopen it as a fresh Store to see what was persisted,
 * and check that the password never appears in the raw text of the secrets file. The second test
 * covers an out-of-range port-forward rule blocking Save, and short rule forms being accepted.
 */
package com.telvovel.ezcrt

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.telvovel.ezcrt.core.secure.SecretStore
import com.telvovel.ezcrt.data.Store
import com.telvovel.ezcrt.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class HostsTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Before
    fun host() = installHost()

    /**
     * The password is typed and the switch ticked only when password is non-null.
     */
    private fun addHost(name: String, host: String, password: String? = null) {
        compose.onNodeWithText("New host").performClick()
        compose.field("Name").performTextInput(name)
        compose.field("Host").performTextInput(host)
        compose.field("User").performTextInput("me")
        if (password != null) {
            compose.field("Password").performTextInput(password)
            // The switch has no text of its own, so it is found as the toggleable node that sits
            // next to its label.
            compose.onNode(isToggleable() and hasAnySibling(hasText("Save password (encrypted on this phone)"))).performScrollTo().performClick()
        }
        compose.onNodeWithText("Save").performScrollTo().performClick()
    }

    /**
     * Gives the vertical position in the root, used only to compare list order.
     */
    private fun y(text: String) = compose.onNodeWithText(text).fetchSemanticsNode().positionInRoot.y

    @Test
    fun addEditAndDeleteHosts() {
        addHost("zeta", "zeta.example")
        addHost("Alpha", "alpha.example", password = "s3cret")
        // Alpha was added after zeta, yet it must be listed above it.
        assertTrue("listed by title", y("Alpha") < y("zeta"))
        val store = compose.app.store
        val alpha = store.hosts.value.single { it.name == "Alpha" }
        assertEquals("s3cret", store.savedPassword(alpha.id))
        assertFalse(store.secrets.rawFileText().contains("s3cret"))

        compose.onNodeWithContentDescription("Edit zeta").performClick()
        compose.field("Name").performTextReplacement("Zeta prod")
        compose.onNodeWithText("Save").performScrollTo().performClick()
        compose.onNodeWithText("Zeta prod").assertIsDisplayed()
        // A new Store over the same app reads the persisted data rather than the first store's
        // lists in memory.
        val reread = Store(compose.app)
        assertEquals(listOf("Alpha", "Zeta prod"), reread.hosts.value.map { it.name })
        assertEquals("s3cret", reread.savedPassword(alpha.id))

        compose.onNodeWithContentDescription("Edit Alpha").performClick()
        compose.onNodeWithText("Delete").performClick()
        // Waits for the deletion to settle before the store is read.
        compose.waitForIdle()
        assertEquals(listOf("Zeta prod"), store.hosts.value.map { it.name })
        assertNull(store.savedPassword(alpha.id))
        // Deleting the host must also remove its password entry from the secret store.
        assertFalse(SecretStore.passwordId(alpha.id) in store.secrets.ids())
    }

    @Test
    fun forwardRuleErrorsBlockSavingAndShortFormsSave() {
        compose.onNodeWithText("New host").performClick()
        compose.field("Host").performTextInput("fw.example")
        val forwards = compose.field("Port forwards, one per line: -L 127.0.0.1:8080:localhost:80, -R …, -D 127.0.0.1:1080")
        // 99999 is outside 0–65535, so the rule gets an error line and Save is disabled.
        forwards.performTextInput("-L 99999:localhost:80")
        compose.onNodeWithText("-L 99999:localhost:80: Listen port must be 0–65535.").performScrollTo().assertIsDisplayed()
        compose.onNodeWithText("Save").performScrollTo().assertIsNotEnabled()

        // These are short forms: -L without a bind address, and -D with only a port. Both are
        // stored as typed, and both resolve to bind host 127.0.0.1.
        forwards.performTextReplacement("-L 9000:db.internal:5432\n-D 1080")
        compose.onNodeWithText("Save").performScrollTo().performClick()
        val saved = compose.app.store.hosts.value.single()
        assertEquals(listOf("-L 9000:db.internal:5432", "-D 1080"), saved.forwards)
        assertEquals(listOf("127.0.0.1", "127.0.0.1"), saved.forwardRules().map { it.bindHost })
    }
}
