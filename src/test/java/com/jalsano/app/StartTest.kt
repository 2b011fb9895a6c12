/*
 * Starts the app the way the launcher does, with the manifest's launch intent and the
 * BajaApplication class. MainActivity must hand a new pilot to LoginActivity and finish. The login
 * screen is then drawn with native graphics at 720×1280 into target/start.png. With saved pilot
 * data, the main screen must stay open and start nothing.
 */
package com.jalsano.app

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The start: the manifest's launcher, through the Application class; writes target/start.png. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {
    @Before fun setUp() = resetCloud()

    private fun launch(): android.app.Activity {
        // The activity class is read from the manifest's launcher entry and loaded by name, so a
        // changed launcher is what gets tested.
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(launcher.component!!.className) as Class<android.app.Activity>
        return Robolectric.buildActivity(type, launcher).setup().get()
    }

    @Test fun newPilotGetsTheDataScreenAndItIsDrawn() {
        assertTrue(app is BajaApplication)
        val main = launch()
        assertTrue(main.isFinishing)
        val next = shadowOf(main).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, next.component!!.className)
        val login = Robolectric.buildActivity(LoginActivity::class.java, next).setup().get()
        val view = login.window.decorView
        // The decor view is measured and laid out by hand at a fixed size before drawing, since
        // nothing lays it out for the bitmap.
        view.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 720, 1280)
        val bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target").mkdirs()
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test fun savedPilotGetsTheMainScreen() {
        savePilot()
        val main = launch()
        assertTrue(!main.isFinishing)
        assertEquals(null, shadowOf(main).nextStartedActivity)
        // Runs the work the main screen posted on start, so its failures surface in this test.
        idle()
    }
}
