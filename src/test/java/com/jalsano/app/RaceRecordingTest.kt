/*
 * Drives RaceRecording directly with a real RaceJournal and an upload function that only queues
 * each update with its callback in calls, so each test decides when and how a send completes.
 * Positions are placed on the prueba special course by km with explicit times, and later()
 * advances the main looper 3 s between them. The tests cover note passages, finding progress
 * again, retry after failed uploads, the revision order of acknowledgements, and a new run when
 * the safety session changes.
 */
package com.jalsano.app

import android.os.Looper
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** RaceRecording: passages, the upload queue, run revisions and safety sessions. */
@RunWith(RobolectricTestRunner::class)
class RaceRecordingTest {
    private val calls = mutableListOf<Pair<JSONObject, (Boolean) -> Unit>>()
    private lateinit var journal: RaceJournal
    private lateinit var rec: RaceRecording
    private lateinit var route: RouteGeometry

    @Before fun setUp() {
        resetCloud()
        prefs.edit().putBoolean("safetyConsent", true).putString("activeSessionId", "s1").commit()
        grantLocation()
        savePilot()
        journal = RaceJournal(app)
        rec = RaceRecording(app, journal, { u, cb -> calls += u to cb }, { true }, {})
        rec.select(BundledRaces.find("prueba")!!, "special")
        route = NavigationStore.bundled(app, "prueba", "special").geometry
    }

    private fun at(km: Double, time: Long) = route.pointAt(km).let { fix(it.lat, it.lng, time = time) }
    private fun later() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))

    @Test fun passageByProximityOrInterpolatedBetweenFixes() {
        // Near note 1, the passage is taken by proximity at the position's own time.
        val near = rec.observe(at(0.222, 5_000_000)).single()
        assertEquals("1" to "GPS_PROXIMITY", near.getString("noteId") to near.getString("method"))
        assertEquals(5_000_000L, near.getLong("passageAt"))
        later()
        assertTrue(rec.observe(at(0.45, 6_000_000)).isEmpty())
        later()
        // The positions at km 0.45 and 0.60, 3000 ms apart, bracket note 2; its passage is
        // interpolated about 1.7 s after the earlier one, within 50 ms.
        val crossed = rec.observe(at(0.60, 6_003_000)).single()
        assertEquals("2" to "INTERPOLATED", crossed.getString("noteId") to crossed.getString("method"))
        assertEquals(6_001_700.0, crossed.getLong("passageAt").toDouble(), 50.0)
    }

    @Test fun progressIsSearchedAgainAfter30sWithoutATrustedFix() {
        rec.observe(at(0.05, 5_000_000))
        for (i in 1..5) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8))
            // The first four positions have 150 m accuracy. After 32 s with no trusted position,
            // the fifth, at 0.05 + 0.18 × 5 = 0.95 km, is still placed at km 0.95 despite the 0.9
            // km jump.
            rec.observe(at(0.05 + 0.18 * i, 5_000_000L + 8_000 * i).apply { if (i < 5) accuracy = 150f })
        }
        assertEquals(0.95, journal.allPoints(rec.runId!!).last().getDouble("km"), 0.01)
    }

    @Test fun failedSendKeepsPointsUntilALaterSuccess() {
        // select in setUp already queued an upload; failing it leaves that work pending.
        calls.last().second(false)
        rec.observe(at(0.1, 5_000_000))
        assertTrue(calls.last().first.keys().asSequence().any { it.startsWith("tracks/12/${rec.runId}/") })
        calls.last().second(false)
        assertTrue(rec.lastUploadFailed)
        // After a failed send the point stays queued; a flush that succeeds clears both the points
        // and the dirty runs.
        assertEquals(1, journal.pending().size)
        rec.flush()
        calls.last().second(true)
        assertFalse(rec.lastUploadFailed)
        assertTrue(journal.pending().isEmpty() && journal.dirtyRuns().isEmpty())
    }

    @Test fun lateAcknowledgementNeverLowersANewerRevision() {
        val old = journal.dirtyRuns().single()
        // Saving again raises the revision by one, so acknowledging the old revision must not
        // clear it. A late acknowledgement of the old revision after the newer one must not mark
        // the run dirty again.
        journal.saveRun(old.payload)
        journal.acknowledge(emptyList(), listOf(old))
        val newer = journal.dirtyRuns().single()
        assertEquals(old.revision + 1, newer.revision)
        journal.acknowledge(emptyList(), listOf(newer))
        journal.acknowledge(emptyList(), listOf(old))
        assertTrue(journal.dirtyRuns().isEmpty())
    }

    @Test fun newSafetySessionStartsANewRun() {
        rec.observe(at(0.1, 5_000_000))
        val first = rec.runId!!
        // Switching the session to s2 closes the first run and starts a run tagged s2, holding
        // only the position sent after the switch.
        prefs.edit().putString("activeSessionId", "s2").commit()
        later()
        rec.observe(at(0.15, 5_003_000))
        assertNotEquals(first, rec.runId)
        assertEquals("CLOSED", journal.run(first)!!.getString("status"))
        assertEquals("s2", journal.run(rec.runId!!)!!.getString("safetySessionId"))
        assertEquals(1, journal.allPoints(rec.runId!!).size)
    }
}
