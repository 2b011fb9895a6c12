/*
 * Exercises the Safety features through real activities and the tracker service on the Robolectric
 * main looper. Activation must refuse without the consent checkbox. Once it is ticked, activation
 * reserves the vehicle under the signed-in uid, then starts TrackerService and opens race
 * selection. A tracked fix is expected in the live position, the local track store, the speed
 * journal and, after the upload delay, the track. The rest covers speed excesses and session
 * closing, and exporting the stored track as GPX through the document picker.
 */
package com.jalsano.app

import android.app.Activity
import android.content.Intent
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import java.io.File
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Safety jobs: activation, tracking, speed recording and track export. */
@RunWith(RobolectricTestRunner::class)
class SafetyTest {
    @Before fun setUp() = resetCloud()

    /**
     * Flattens the view tree depth-first, so a widget can be found by type or text wherever the
     * layout nests it.
     */
    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
    private fun Activity.button(text: String) = views(window.decorView).first { it is Button && it.text == text } as Button

    @Test fun activationReservesTheDorsalAndStartsTracking() {
        savePilot(); grantLocation(); setOnline(true)
        val activity = Robolectric.buildActivity(SafetySetupActivity::class.java).setup().get()
        val consent = views(activity.window.decorView).first { it is CheckBox } as CheckBox
        // The first click, with consent unticked, must only show the error text and start no
        // service.
        activity.button("ACTIVAR SAFETY").performClick(); idle()
        assertTrue(views(activity.window.decorView).any { it is TextView && it.text == "Aceptá el seguimiento para activar Safety." })
        assertTrue(!SafetyAccess.consent(app))
        assertNull(shadowOf(activity).nextStartedService)
        consent.isChecked = true
        activity.button("ACTIVAR SAFETY").performClick(); idle()
        // No signIn call precedes this: activation signed in by itself.
        val uid = BajaFirebase.auth.currentUser!!.uid
        // A new phone has no earlier registration, so the vehicle id is the uid, not the dorsal.
        assertEquals(uid, read("pilotVehicles/$uid"))
        assertEquals(uid, read("vehicleOwners/$uid"))
        assertEquals("12", read("vehicles/$uid/number"))
        assertTrue(SafetyAccess.consent(app))
        assertNotNull(prefs.getString("activeSessionId", null))
        assertEquals(TrackerService::class.java.name, shadowOf(activity).nextStartedService.component!!.className)
        assertEquals(RaceSelectionActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test fun aFixReachesTheStoresAndTheDatabase() {
        savePilot(); grantLocation()
        val uid = signIn()
        // Registered as dorsal 12, so the service writes under 12 rather than the uid.
        prefs.edit().putString("registeredUid", uid).putString("registeredNumber", "12")
            .putBoolean("safetyConsent", true).putString("activeSessionId", "s1").commit()
        val service = Robolectric.buildService(TrackerService::class.java).create()
        val manager = app.getSystemService(LocationManager::class.java)
        // 20 m/s at a fixed fix time: the live record must carry that time as updatedAt, not the
        // clock.
        shadowOf(manager).simulateLocation(fix(-31.4, -64.2, 20f, 1_700_000_000_000L)); idle()
        val live = read("livePositions/12") as Map<*, *>
        assertEquals("12", live["number"]); assertEquals(-31.4, live["lat"]); assertEquals(-64.2, live["lng"])
        assertEquals(1_700_000_000_000L, (live["updatedAt"] as Number).toLong())
        assertEquals(1, LocalTrackStore(app).pending("12").size)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // The 1 s advance lets this second fix be taken. With its speed removed it still opens one
        // speed session.
        shadowOf(manager).simulateLocation(fix(-31.4, -64.2, 0f, 1_700_000_001_000L).apply { removeSpeed() }); idle()
        assertEquals(1, (read("vehicles/12/speedSessions") as Map<*, *>).size)
        // Tracks upload only after the looper advances 10 s, keyed by each fix's time in ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10)); idle()
        assertEquals(-31.4, (read("tracks/12/s1/1700000000000") as Map<*, *>)["lat"])
        // A fix without speed or altitude is uploaded without them, not as zero.
        assertEquals(setOf("lat", "lng", "accuracy"), (read("tracks/12/s1/1700000001000") as Map<*, *>).keys)
        assertTrue(LocalTrackStore(app).pending("12").isEmpty())
        service.destroy()
    }

    @Test fun speedRecordingCountsExcessesAndClosesSessions() {
        // Picks a category whose limit is 130 km/h.
        savePilot(category = PilotCategories.all(app).first { it.limitKmh == 130 })
        val recording = SpeedRecording.get(app)
        // 40 m/s is 144 km/h, one excess over 130; 20 m/s is 72 km/h, under the limit.
        recording.observe(fix(0.0, 0.0, 40f)); recording.observe(fix(0.0, 0.0, 20f))
        val open = SpeedJournal(app).all().single().payload
        assertEquals(1, open.getInt("excessCount")); assertEquals(144.0, open.getDouble("maxKmh"), 0.01)
        // Closing with reason X keeps the row; the next fix opens a second session, with a new id
        // and zero excesses.
        recording.resetSession("X")
        val closed = SpeedJournal(app).all().single().payload
        assertEquals("CLOSED", closed.getString("status")); assertEquals("X", closed.getString("closeReason"))
        recording.observe(fix(0.0, 0.0, 20f))
        val rows = SpeedJournal(app).all()
        assertEquals(2, rows.size)
        assertNotEquals(open.getString("sessionId"), rows[1].payload.getString("sessionId"))
        assertEquals(0, rows[1].payload.getInt("excessCount"))
    }

    @Test fun exportTrackWritesAGpx() {
        savePilot()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // With no stored points the export stops at a toast and opens no picker.
        activity.button("EXPORTAR TRACK").performClick()
        assertEquals("Todavía no hay puntos de track registrados.", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(activity).nextStartedActivity)
        LocalTrackStore(app).record("12", "s1", 1000L, JSONObject().put("lat", -31.5).put("lng", -64.25))
        activity.button("EXPORTAR TRACK").performClick()
        val picker = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.action)
        val file = File(app.filesDir, "out.gpx")
        // Returning a file URI from the create-document picker makes the activity write the GPX
        // there.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        assertTrue(file.readText().contains("<trkpt lat=\"-31.5\" lon=\"-64.25\">"))
    }
}
