/*
 * Loads every asset shipped with the app and checks it against its own declared expectations: for
 * each built-in race, each course's roadbook must hold exactly its expected number of notes and
 * the race's offline map must have features. It then checks that the shared satellite set covers
 * every route point of each Luján course, and that at least one pilot category has no speed limit.
 */
package com.jalsano.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 15: every bundled asset loads and passes its own check. */
@RunWith(RobolectricTestRunner::class)
class BundledDataTest {
    @Test fun bundledDataPassesItsChecks() {
        for (race in BundledRaces.builtin) {
            for (course in race.courses) assertEquals(course.expectedNotes, NavigationStore.bundled(app, race.id, course.id).notes.size)
            assertTrue(OfflineMapStore.load(app, race.id).features.isNotEmpty())
        }
        // Loading San Francisco's satellite set only has to not throw.
        OfflineSatelliteStore.load(app, BundledRaces.SAN_FRANCISCO)
        // One satellite set serves both races, so its tiles lie under Luján's courses too.
        val tiles = OfflineSatellite::class.java.getDeclaredField("tiles").apply { isAccessible = true }
            .get(OfflineSatelliteStore.load(app, BundledRaces.LUJAN)) as List<*>
        // Each route point must lie inside some tile's bounds; the course id names the failing
        // course.
        for (course in BundledRaces.find(BundledRaces.LUJAN)!!.courses) {
            val points = NavigationStore.bundled(app, BundledRaces.LUJAN, course.id).geometry.points
            assertTrue(course.id, points.all { p -> tiles.any { (it as SatelliteTile).bounds.contains(p.lat, p.lng) } })
        }
        val categories = PilotCategories.all(app)
        assertTrue(categories.isNotEmpty() && categories.any { it.limitKmh == null })
    }
}
