/*
 * Fills in LoginActivity's form with rejected and then accepted values and checks what reaches the
 * shared preferences. A second test checks that a profile deletion written to the cloud clears the
 * local pilot data once and sends the main screen back to login. The file-level advance helper
 * presses the form's AVANZAR button wherever it sits in the view tree.
 */
package com.jalsano.app

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 2 and 13: the pilot data form, and the profile removal that clears it. */
@RunWith(RobolectricTestRunner::class)
class PilotDataTest {
    @Before fun setUp() = resetCloud()

    @Test fun formRefusesBadDataThenSavesAndOpensSafety() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        fun field(id: Int) = login.requireViewById<EditText>(id)
        login.requireViewById<Spinner>(1103).setSelection(1)
        field(1102).setText("12")
        field(1104).setText("555 1234")
        // Each refused press must mark a field with an error.
        advance(login)
        assertNotNull(field(1101).error)
        field(1101).setText("Ana Pérez")
        field(1102).setText("1234567")
        advance(login)
        assertNotNull(field(1102).error)
        // While any field is refused, nothing is saved and no screen opens.
        assertFalse(prefs.contains("name") || prefs.getBoolean("configured", false))
        assertNull(shadowOf(login).nextStartedActivity)
        field(1102).setText("12")
        advance(login)
        val category = PilotCategories.all(app).first()
        // All five values are saved together, with the category's label and its id.
        assertEquals(listOf("12", "Ana Pérez", category.label, category.id, "555 1234"),
            listOf("number", "name", "category", "categoryId", "phone").map { prefs.getString(it, null) })
        assertTrue(prefs.getBoolean("configured", false))
        assertEquals(SafetySetupActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
        idle()
    }

    @Test fun deletionClearsTheProfileOnceAndAllowsReentry() {
        savePilot()
        val uid = signIn()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        // Deletion d1 clears configured, name and number, sets profileDeleted and returns main to
        // login.
        write("profileDeletions/$uid/id", "d1")
        assertTrue(prefs.getBoolean("profileDeleted", false))
        assertFalse(prefs.getBoolean("configured", true) || prefs.contains("name") || prefs.contains("number"))
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        prefs.edit().putString("name", "Ana").commit()
        // Another change to the same deletion keeps id d1, so the handled id stops a second clear:
        // the newly saved name survives and nothing starts.
        write("profileDeletions/$uid/at", 5)
        assertNull(shadowOf(main).nextStartedActivity)
        assertEquals("Ana" to "d1", prefs.getString("name", null) to prefs.getString("handledProfileDeletionId", null))
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.requireViewById<EditText>(1102).setText("12")
        login.requireViewById<Spinner>(1103).setSelection(1)
        advance(login)
        // Saving the form after a deletion asks for re-entry instead of staying deleted.
        assertTrue(prefs.getBoolean("profileReentryRequested", false))
        assertEquals(SafetySetupActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
        idle()
    }
}

/**
 * Presses the first button whose text starts with AVANZAR, searching depth-first; the test fails
 * if there is none.
 */
private fun advance(activity: Activity) {
    fun find(view: View): Button? = when {
        view is Button && view.text.startsWith("AVANZAR") -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
        else -> null
    }
    find(activity.window.decorView)!!.performClick()
}
