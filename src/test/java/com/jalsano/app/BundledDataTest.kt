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
        OfflineSatelliteStore.load(app, BundledRaces.SAN_FRANCISCO)
        val categories = PilotCategories.all(app)
        assertTrue(categories.isNotEmpty() && categories.any { it.limitKmh == null })
    }
}
