/*
 * Exercises the Keys screen end to end. It generates two keys, then imports a passphrase-protected
 * key, first with a wrong passphrase and then from a picked file. It also copies a public key,
 * exports a private key to a picked file and deletes a key. File pickers are answered by giving
 * the activity launch that Robolectric recorded a RESULT_OK intent carrying a file Uri. Results
 * are checked against the store's live key list, and exported files are checked by re-reading them
 * through KeyTool.
 */
package com.telvovel.ezcrt

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.telvovel.ezcrt.core.secure.SecretStore
import com.telvovel.ezcrt.core.ssh.KeyKind
import com.telvovel.ezcrt.core.ssh.KeyTool
import com.telvovel.ezcrt.ui.MainActivity
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class KeysTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Every test starts on the Keys screen.
     */
    @Before
    fun host() {
        installHost()
        compose.onNodeWithText("Keys").performClick()
    }

    private val keys get() = compose.app.store.keys.value

    /**
     * The first Generate opens the dialog, and the second matching node (index 1) is the dialog's
     * own button. The helper waits for the success message, so the next call starts from a settled
     * screen.
     */
    private fun generate(name: String, kind: KeyKind) {
        compose.onNodeWithText("Generate").performClick()
        compose.field("Key name").performTextInput(name)
        compose.onNodeWithText(kind.label).performClick()
        compose.onAllNodesWithText("Generate")[1].performClick()
        compose.waitForText("Created ${kind.label} key.")
    }

    /**
     * Unlike generate, this helper does not wait, because the caller expects either success or an
     * error.
     */
    private fun import(name: String, text: String, passphrase: String) {
        compose.onNodeWithText("Import").performClick()
        compose.field("Key name").performTextInput(name)
        compose.field("Paste OpenSSH private key").performTextInput(text)
        compose.field("Passphrase (if encrypted)").performTextInput(passphrase)
        compose.onAllNodesWithText("Import")[1].performClick()
    }

    @Test
    fun generateImportCopyExportAndDelete() {
        generate("laptop", KeyKind.ED25519)
        generate("legacy", KeyKind.RSA_3072)
        compose.onNodeWithText("laptop").assertExists()
        compose.onNodeWithText("legacy").assertExists()
        assertEquals(listOf("ssh-ed25519", "ssh-rsa"), keys.map { it.type })

        // This key is made outside the app and exported with a passphrase, so importing it
        // requires decryption.
        val outside = KeyTool.generate(KeyKind.ECDSA_256)
        val protectedText = KeyTool.exportPrivate(outside, "outside", "open sesame")
        import("wrong", protectedText, "nope")
        compose.waitForText("Couldn't read that key", substring = true)
        compose.onNodeWithText("Import").performClick()
        compose.onNodeWithText("Choose a key file…").performSemanticsAction(SemanticsActions.OnClick) // below the small screen's fold
        val keyFile = File(compose.activity.cacheDir, "id_outside").apply { writeText(protectedText) }
        // The picker launch that Robolectric recorded is answered as if the user had chosen
        // keyFile.
        compose.runOnUiThread {
            val picker = shadowOf(compose.activity).nextStartedActivityForResult
            shadowOf(compose.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(keyFile)))
        }
        compose.field("Key name").performTextInput("outside")
        compose.field("Passphrase (if encrypted)").performTextInput("open sesame")
        compose.onAllNodesWithText("Import")[1].performClick()
        compose.waitForText("Key imported.")
        // The imported key is last in the list, and its public line must match the one derived
        // from the original key.
        assertEquals(KeyTool.publicLine(outside, "outside"), keys.last().publicLine)

        // Index 0 is the button for keys[0], the first generated key, named laptop.
        compose.onAllNodesWithText("Копировать pub")[0].performClick()
        val clip = compose.activity.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text
        assertEquals(keys[0].publicLine, clip)

        compose.onAllNodesWithText("Экспорт")[0].performClick()
        compose.field("Passphrase (optional)").performTextInput("export pass")
        compose.onNodeWithText("Save").performClick()
        // laptop_id is the file name the export suggests for a key named laptop.
        val file = File(compose.activity.cacheDir, "laptop_id")
        val picker = shadowOf(compose.activity).nextStartedActivityForResult
        compose.runOnUiThread {
            shadowOf(compose.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
        compose.waitForText("Saved laptop.")
        // The stored line's last space-separated field is dropped before it is compared with the
        // line rebuilt from the re-imported file.
        assertEquals(keys[0].publicLine.substringBeforeLast(' '), KeyTool.publicLine(KeyTool.import(file.readText(), "export pass")))

        val first = keys[0]
        // The delete button is the one remaining clickable sibling of Экспорт, found by excluding
        // the two labelled buttons.
        compose.onAllNodes(hasClickAction() and hasAnySibling(hasText("Экспорт")) and !hasText("Копировать pub") and !hasText("Экспорт"))[0]
            .performClick()
        compose.onNodeWithText("Delete laptop?").assertExists()
        compose.onNodeWithText("Delete").performClick()
        compose.waitFor("the key gone") { keys.none { it.id == first.id } }
        assertFalse(SecretStore.privateKeyId(first.id) in compose.app.store.secrets.ids())
    }
}
