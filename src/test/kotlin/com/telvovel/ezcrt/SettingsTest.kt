/*
 * Covers settings, the background session service and the app lock. SettingsTest changes the
 * theme, the font size, a toggle and the known host keys through the Settings screen. It then
 * checks the window flag, the persisted settings and a terminal view's theme. It also opens two
 * local shells and checks the service's notification count and its disconnect-all action.
 * AppLockTest stores the lock setting before launching the activity itself. It then drives the
 * biometric prompt shadow through a success, a return after a long absence, a cancel, and a device
 * with no screen lock.
 */
package com.telvovel.ezcrt

import android.app.NotificationManager
import android.content.Intent
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.os.Looper
import android.view.WindowManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.telvovel.ezcrt.core.ssh.KnownHostKey
import com.telvovel.ezcrt.core.term.TermTheme
import com.telvovel.ezcrt.data.Store
import com.telvovel.ezcrt.service.SessionService
import com.telvovel.ezcrt.ui.MainActivity
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
class SettingsTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Before
    fun host() = installHost()


    @Test
    fun settingsReachTheTerminalAndSurviveARestart() {
        // One known host key is seeded so that Settings starts with a count of 1 saved.
        compose.app.store.hostKeys.put("old.example:22", KnownHostKey("ssh-ed25519", "ssh-ed25519 AAAA", "SHA256:x"))
        compose.onNodeWithText("Settings").performClick()
        compose.onNodeWithText("Paper Light").performClick()
        // The font slider is found by its range of 8 to 32 and its current value of 13, and is
        // then set to 18.
        compose.onNode(hasProgressBarRangeInfo(ProgressBarRangeInfo(13f, 8f..32f)))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(18f) }
        compose.onNodeWithText("Hide from screenshots & recents").assertExists()
        compose.onAllNodes(isToggleable())[3].performScrollTo().performClick() // split, keep on, lock, hide
        compose.waitForIdle()
        // Turning that toggle on sets FLAG_SECURE on the activity's window.
        assertTrue(compose.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)

        compose.onNodeWithText("1 saved").performScrollTo()
        compose.onNodeWithText("Forget all").performClick()
        compose.onNodeWithText("0 saved").assertExists()
        assertTrue(compose.app.store.hostKeys.all().isEmpty())

        // A fresh Store reads back the persisted settings: theme id light and font size 18.
        val reread = Store(compose.app).settings.value
        assertEquals("light" to 18f, reread.themeId to reread.fontSp)
        // Back from Settings leads to the home screen, where Local shell opens a terminal view.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.onNodeWithText("Local shell").performClick()
        val view = compose.shownTerminalViews().single()
        // The new view must use the saved theme and font size.
        assertEquals(TermTheme.LIGHT to 18f, view.theme to view.fontSp)
    }

    @Test
    fun serviceCountsTabsAndDisconnectsAll() {
        compose.onNodeWithText("Local shell").performClick()
        compose.onNodeWithContentDescription("Home").performClick()
        // Two local shells are opened one after the other from Home, which gives two tabs.
        compose.onNodeWithText("Local shell").performClick()
        val started = shadowOf(compose.app).nextStartedService
        assertEquals(SessionService::class.java.name, started.component!!.className)

        // A separate service instance is created, and idling the main looper runs its posted work
        // so that the notification exists.
        val service = Robolectric.buildService(SessionService::class.java).create().get()
        shadowOf(Looper.getMainLooper()).idle()
        val nm = compose.app.getSystemService(NotificationManager::class.java)
        assertEquals("2 sessions open", shadowOf(shadowOf(nm).getNotification(SessionService.ID)).contentTitle)

        // The disconnect-all intent must end every tab, stop the service and bring the UI back to
        // the home screen.
        compose.runOnUiThread { service.onStartCommand(Intent(SessionService.ACTION_DISCONNECT_ALL), 0, 2) }
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(compose.app.sessions.tabs.value.isEmpty())
        assertTrue(shadowOf(service).isStoppedBySelf)
        compose.waitForText("Saved hosts")
    }
}

@RunWith(AndroidJUnit4::class)
class AppLockTest {
    /**
     * This rule is empty because each test launches MainActivity itself, after the lock setting
     * has been stored.
     */
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app get() = ApplicationProvider.getApplicationContext<EzCrtApp>()
    private val biometrics get() = Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java))

    @Before
    fun lockOn() {
        installHost()
        // The lock is enabled before launch, so the activity starts locked.
        app.store.updateSettings { it.copy(lockEnabled = true) }
    }

    @Test
    fun lockedAtStartAndAgainAfterFiveMinutesAway() {
        biometrics.setCanAuthenticate(true)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.onNodeWithText("EzCrt is locked").assertExists()
            assertNotNull(ShadowBiometricPrompt.getCurrentPrompt())
            ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
            compose.onNodeWithText("Saved hosts").assertExists()

            // Moving to CREATED backgrounds the activity, and six idle minutes pass, more than the
            // five in the test name, before it resumes locked.
            scenario.moveToState(Lifecycle.State.CREATED)
            shadowOf(Looper.getMainLooper()).idleFor(6, TimeUnit.MINUTES)
            // Resetting clears the earlier prompt, so the assertion below sees a new one.
            ShadowBiometricPrompt.reset()
            scenario.moveToState(Lifecycle.State.RESUMED)
            compose.onNodeWithText("EzCrt is locked").assertExists()
            assertNotNull(ShadowBiometricPrompt.getCurrentPrompt())

            // A cancelled prompt leaves the lock screen in place, and its Unlock button must show
            // a fresh prompt.
            ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelled")
            shadowOf(Looper.getMainLooper()).idle()
            ShadowBiometricPrompt.reset()
            compose.onNodeWithText("Unlock").performClick()
            assertNotNull(ShadowBiometricPrompt.getCurrentPrompt())
        }
    }

    @Test
    fun noScreenLockDropsTheGateWithAToast() {
        // With no way to authenticate, the lock is skipped: home shows, a toast explains why, and
        // no prompt appears.
        biometrics.setCanAuthenticate(false)
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("Saved hosts").assertExists()
            assertEquals("Set a screen lock on your phone to use Lock EzCrt", ShadowToast.getTextOfLatestToast())
            assertNull(ShadowBiometricPrompt.getCurrentPrompt())
        }
    }
}
