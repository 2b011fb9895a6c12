/*
 * Checks that FirebaseRest refuses writes until sign-in and while the local profile is flagged
 * deleted, and then completes a put, patch and get round trip. A second test checks the
 * installation record that InstallationRegistry publishes, and that pilot positions reach only the
 * public maps assigned to the position's race.
 */
package com.jalsano.app

import android.os.Build
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 14 and 3: FirebaseRest's gates and round trip, the installation record and map positions. */
@RunWith(RobolectricTestRunner::class)
class CloudAccessTest {
    @Before fun setUp() = resetCloud()

    /**
     * Runs a put, a patch and a get in that order and collects each callback's result after
     * idling. The patch replaces a/y with 3, so after a successful round trip the get of a reads
     * {"x":1,"y":3}.
     */
    private fun calls(path: String): List<Any?> {
        val results = mutableListOf<Any?>()
        FirebaseRest.put("a", """{"x":1,"y":[1,2]}""") { results += it }
        FirebaseRest.patch("", """{"a/y":3,"b":"z"}""") { results += it }
        FirebaseRest.get(path) { results += it }
        idle()
        return results
    }

    @Test fun restIsGatedByAccessAndBlockedProfile() {
        assertEquals(listOf(false, false, null), calls("c"))
        assertNull(read("a"))
        signIn()
        write("c", 5)
        prefs.edit().putBoolean("profileDeleted", true).commit()
        // A deleted profile still blocks both writes, but the get of c still returns 5.
        assertEquals(listOf(false, false, "5"), calls("c"))
        assertNull(read("a"))
        prefs.edit().putBoolean("profileDeleted", false).commit()
        assertEquals(listOf(true, true, """{"x":1,"y":3}"""), calls("a"))
        assertEquals("z", read("b"))
    }

    @Test fun installationIsPublishedAndPositionsGoOnlyToTheRaceMaps() {
        InstallationRegistry.start(app)
        idle()
        val uid = signIn()
        val record = read("installations/$uid") as Map<*, *>
        assertEquals("0.1.21", record["version"])
        assertEquals("${Build.MANUFACTURER} ${Build.MODEL}", record["model"])
        assertTrue(record["firstSeen"] is Long && record["lastSeen"] is Long)
        write("publicMapAssignments/$uid", mapOf("m1" to mapOf("raceId" to "r1"), "m2" to mapOf("raceId" to "r2")))
        InstallationRegistry.position("7", 1.5, 2.5, 3L, "r1")
        InstallationRegistry.position("8", 1.5, 2.5, 3L, null)
        idle()
        // Only m1 belongs to race r1, so the position with no race and map m2 both stay empty.
        assertEquals(mapOf("m1" to mapOf("positions" to mapOf("7" to mapOf("lat" to 1.5, "lng" to 2.5, "updatedAt" to 3L)))), read("publicMaps"))
    }
}
