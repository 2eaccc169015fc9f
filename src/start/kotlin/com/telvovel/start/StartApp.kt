/*
 * Launches MainActivity in Robolectric with native graphics and waits until composition is idle.
 * It then draws the window's decor view into an ARGB bitmap, writes that bitmap as a PNG, and
 * prints the app and activity class names along with every text in the semantics tree.
 */
package com.telvovel.start

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidkeystore.AndroidKeyStoreStub
import com.telvovel.ezcrt.ui.MainActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start in its host, Robolectric (`mvn -B -q test -Pstart`, not one of the tests): EzCrtApp and
 * MainActivity from the manifest, the first screen drawn to target/start/home.png and its visible text printed.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    /**
     * This runs when the test instance is built, before the rule launches the activity, so the
     * keystore stub is in place during startup.
     */
    init { AndroidKeyStoreStub.install() }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        compose.waitForIdle()
        val view = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val png = File("target/start/home.png").apply { parentFile!!.mkdirs() }
        // PNG is lossless, so the quality value of 100 has no effect.
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("EzCrt started: ${compose.activity.application.javaClass.name}, ${compose.activity.javaClass.name}")
        texts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach { println("  $it") }
        println("Screen drawn to ${png.absolutePath}")
    }

    /**
     * Texts are collected depth first: a node's own texts come before those of its children, in
     * child order.
     */
    private fun texts(n: SemanticsNode): List<String> =
        n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + n.children.flatMap { texts(it) }
}
