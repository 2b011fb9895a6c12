/*
 * Checks the rules beneath Safety activation against the in-memory database. Registration must
 * refuse offline unless the phone is already registered. A pending profile deletion blocks it
 * until re-entry is requested, and a dorsal edited mid-registration is not stored. Pure checks
 * cover dorsal validation, vehicle-id choice and the owner updates. The last two tests cover the
 * local track store's re-queue and archive behaviour and the speed journal's handling of a newer
 * revision saved while an older one is in flight.
 */
package com.jalsano.app

import java.io.ByteArrayOutputStream
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Rules under Safety: dorsal registration, the track store and the speed journal. */
@RunWith(RobolectricTestRunner::class)
class SafetyRulesTest {
    @Before fun setUp() = resetCloud()

    private fun register(): String? {
        // "none" marks that the callback never ran, so null means it ran and registration
        // succeeded.
        var answer: String? = "none"
        PilotAccess.ensureRegistered(app) { answer = it }; idle()
        return answer
    }

    @Test fun offlineOnlyARegisteredPhonePasses() {
        savePilot(); val uid = signIn(); setOnline(false)
        assertEquals("Necesitás conexión para registrar un dorsal nuevo.", register())
        prefs.edit().putString("registeredUid", uid).putString("registeredNumber", "12").commit()
        assertNull(register())
    }

    @Test fun pendingDeletionRefusesUntilReentry() {
        savePilot(); val uid = signIn(); setOnline(true)
        cloud.getReference("profileDeletions/$uid/id").setValue("d1")
        // A deletion record for the uid refuses registration and wipes the local profile and the
        // pilotVehicles entry.
        assertEquals(ProfileRemoval.MESSAGE, register())
        assertTrue(prefs.getBoolean("profileDeleted", false))
        assertNull(prefs.getString("number", null))
        assertNull(read("pilotVehicles/$uid"))
        // After re-entry is requested, registration restores the vehicle and moves the deletion id
        // into profileReentries.
        savePilot(); prefs.edit().putBoolean("profileReentryRequested", true).commit()
        assertNull(register())
        assertEquals(uid, read("pilotVehicles/$uid"))
        assertNull(read("profileDeletions/$uid"))
        assertEquals("d1", read("profileReentries/$uid/deletionId"))
        assertFalse(prefs.getBoolean("profileDeleted", true))
    }

    @Test fun aDorsalChangedDuringRegistrationIsNotStored() {
        savePilot(); val uid = signIn(); setOnline(true)
        var answer: String? = "none"
        PilotAccess.ensureRegistered(app) { answer = it }
        // The dorsal changes before the posted registration work runs, so the stored result must
        // not be written.
        prefs.edit().putString("number", "34").commit(); idle()
        assertEquals("Tus datos cambiaron. Volvé a activar Safety.", answer)
        assertNull(prefs.getString("registeredNumber", null))
        assertNull(read("pilotVehicles/$uid"))
    }

    @Test fun registrationRules() {
        assertTrue(PilotRegistration.validNumber("007"))
        listOf("1234567", "12a", "").forEach { assertFalse(PilotRegistration.validNumber(it)) }
        // The expected values keep "12" only when the third argument equals the second and the
        // fourth equals the first; any other mix falls back to "u".
        assertEquals("12", PilotRegistration.registrationId("u", "12", "12", "u"))
        assertEquals("u", PilotRegistration.registrationId("u", "12", "12", "v"))
        assertEquals("u", PilotRegistration.registrationId("u", "34", "12", "u"))
        // Moving "u" from 12 to 34 releases vehicleOwners/12 with an explicit null, but only when
        // the fourth argument matches "u".
        val own = PilotRegistration.updates("u", "34", "12", "u", null)
        assertTrue(own.containsKey("vehicleOwners/12") && own["vehicleOwners/12"] == null)
        assertEquals("u", own["vehicleOwners/u"])
        assertFalse(PilotRegistration.updates("u", "34", "12", "v", null).containsKey("vehicleOwners/12"))
        assertThrows(IllegalArgumentException::class.java) { PilotRegistration.updates("a/b", "12", null, null, null) }
    }

    @Test fun trackStoreRequeuesAndArchives() {
        val store = LocalTrackStore(app)
        val point = JSONObject().put("lat", 1.5).put("lng", 2.5)
        store.record("v", "s", 5L, point)
        // A point recorded again after acknowledgement is queued again, not treated as already
        // sent.
        store.acknowledge(store.pending("v"))
        assertTrue(store.pending("v").isEmpty())
        store.record("v", "s", 5L, point)
        assertEquals(1, store.pending("v").size)
        store.record("v", "s2", 9L, point)
        // Archiving empties the queue but keeps the points, so latestSession and the GPX export
        // still see them.
        store.archiveProfile()
        assertTrue(store.pending("v").isEmpty())
        assertEquals("s2", store.latestSession("v"))
        val out = ByteArrayOutputStream()
        store.exportGpx("v", "s", out)
        assertTrue(out.toString().contains("<trkpt lat=\"1.5\" lon=\"2.5\">"))
    }

    @Test fun speedJournalRevisions() {
        val journal = SpeedJournal(app)
        val a = "vehicles/v/speedSessions/a"
        journal.save(mapOf(a to JSONObject().put("n", 1)))
        val sent = journal.pending("v")
        journal.save(mapOf(a to JSONObject().put("n", 2)))
        // Acknowledging the revision read earlier must not clear the newer n=2 saved after it.
        journal.acknowledge(sent)
        assertEquals(2, journal.pending("v").single().payload.getInt("n"))
        journal.acknowledge(journal.pending("v"))
        assertTrue(journal.pending("v").isEmpty())
        journal.save(mapOf(a to JSONObject().put("n", 3)))
        assertEquals(1, journal.pending("v").size)
        journal.archiveProfile()
        // After archiving, a save replaces the single row in place but is not pending.
        journal.save(mapOf(a to JSONObject().put("n", 4)))
        assertTrue(journal.pending().isEmpty())
        assertEquals(4, journal.all().single().payload.getInt("n"))
    }
}
