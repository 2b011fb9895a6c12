/*
 * Drives a race run from the tracker service alone. The phone is already registered as dorsal 12,
 * with consent and an open session. One simulated fix, placed on the first roadbook note of the
 * bundled "prueba" special, must reach the public map the user is assigned to. It must also be
 * stored as the run's first track point with that note's passage, and leave nothing pending.
 * Advancing the main looper then checks the timed writes: the navigation heartbeat and the
 * installation record.
 */
package com.jalsano.app

import android.location.LocationManager
import android.os.Looper
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Race recording and upload: a tracked fix on the course reaches the database with its passage. */
@RunWith(RobolectricTestRunner::class)
class RaceUploadTest {
    @Before fun setUp() = resetCloud()

    @Test fun trackedFixOnTheCourseIsJournaledUploadedAndBeatsTheHeart() {
        savePilot(); grantLocation()
        val uid = signIn()
        prefs.edit().putString("registeredUid", uid).putString("registeredNumber", "12")
            .putBoolean("safetyConsent", true).putString("activeSessionId", "s1").commit()
        val recording = RaceRecording.get(app)
        val run = recording.select(BundledRaces.find("prueba")!!, "special")
        val note = NavigationStore.bundled(app, "prueba", "special").let { it.geometry.pointAt(it.notes.first().km) }
        // Assigns public map m1, for this race, to the user, so the fix is expected under
        // publicMaps/m1 keyed by the dorsal rather than the uid.
        write("publicMapAssignments/$uid", mapOf("m1" to mapOf("raceId" to "prueba")))
        // The service alone, as Android restarts it, with no screen having run.
        val service = Robolectric.buildService(TrackerService::class.java).create()
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(fix(note.lat, note.lng)); idle()
        assertEquals(note.lat, (read("publicMaps/m1/positions/12") as Map<*, *>)["lat"])
        // Race points are keyed by the zero-padded key 000000000001 for this first fix, not by the
        // fix time as the plain Safety track is.
        val point = read("tracks/12/$run/000000000001") as Map<*, *>
        assertEquals("1", ((point["passages"] as Map<*, *>)["0"] as Map<*, *>)["noteId"])
        assertEquals(1L, (read("vehicles/12/raceRuns/$run") as Map<*, *>)["uploadedPointCount"])
        assertEquals(0, recording.pendingPoints)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10)); idle()
        assertTrue(read("vehicles/12/navigationHeartbeat") is Long)
        // Deleting the installation record shows the later lastSeen comes from a fresh write after
        // 60 s of looper time in all, not from the start-up one.
        write("installations/$uid", null)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(50)); idle()
        assertTrue((read("installations/$uid") as Map<*, *>)["lastSeen"] is Long)
        service.destroy()
    }
}
