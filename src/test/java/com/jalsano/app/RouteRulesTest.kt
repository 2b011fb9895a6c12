/*
 * Checks pure route rules against a straight test line: 21 points 0.001° of latitude apart, about
 * 111.2 m each, so about 2.224 km long. Projection onto the route and its position lookup are
 * covered first. Then come roadbook vignette validation, the choice of the note being approached,
 * heading from bearing or displacement, and the pick of the nearest vehicle to overtake. Expected
 * values are worked from that spacing, e.g. latitude 0.0135 lies 1.501 km along the line.
 */
package com.jalsano.app

import android.location.Location
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Rules of route progress, roadbook passage, heading and overtake choice. */
@RunWith(RobolectricTestRunner::class)
class RouteRulesTest {
    private val line = RouteGeometry(List(21) { RoutePoint(it * 0.001, 0.0) })

    @Test fun nearestAndPointAtKeepSegmentsApartAndSearchOnlyTheWindow() {
        // The last two points carry segment 1, so the 0.004° jump between them is not route:
        // length is two 111.2 m legs, 0.2224 km.
        val gap = RouteGeometry(listOf(RoutePoint(0.0, 0.0), RoutePoint(0.001, 0.0), RoutePoint(0.005, 0.0, 1), RoutePoint(0.006, 0.0, 1)))
        assertEquals(0.2224, gap.lengthKm, 1e-3)
        val inGap = gap.nearest(0.0025, 0.0)
        assertEquals(0.1112, inGap.km, 1e-3)
        assertEquals(166.8, inGap.distanceMeters, 1.0)
        // 0.15 km is 0.0388 km past the first segment's end, about 0.00035° beyond 0.005, giving
        // 0.00535.
        assertEquals(0.00535, gap.pointAt(0.15).lat, 1e-5)
        assertEquals(1.501, line.nearest(0.0135, 0.0).km, 1e-3)
        // Given a previous km of 0.5, the expected results put the search window from 0.15 km
        // behind to 0.6 km ahead of it. The point at 1.501 km clamps to 1.1 km, 401 m away, and a
        // point at 0.222 km clamps up to 0.35.
        val ahead = line.nearest(0.0135, 0.0, 0.5)
        assertEquals(1.1, ahead.km, 1e-6)
        assertEquals(401.0, ahead.distanceMeters, 2.0)
        assertEquals(0.35, line.nearest(0.002, 0.0, 0.5).km, 1e-6)
        // A window wholly past the route's end returns the given km with infinite distance on
        // segment 0.
        assertEquals(RouteFix(5.0, Double.POSITIVE_INFINITY, 0), line.nearest(0.0135, 0.0, 5.0))
    }

    @Test fun vignettesValidateByProximityOrSequencedCrossingOnce() {
        val notes = listOf(0.2, 0.8, 1.5, 2.0).map { RoadbookNote("$it", it, "a.png", "") }
        fun s(km: Double, t: Long, acc: Float = 5f, off: Double = 0.0, at: Double = km) =
            line.pointAt(at).let { ValidationSample(km, off, it.lat, it.lng, acc, t) }
        fun VignetteValidator.ids(s: ValidationSample) = accept(notes, line, s).map { it.id }
        // Proximity: a position on the note tolerates a reported km 30 m off, but not 50 m. A
        // position 30 m from the note fails, and an id already in the validated set is never
        // returned again.
        assertEquals(listOf("0.2"), VignetteValidator().ids(s(0.23, 0, at = 0.2)))
        assertEquals(listOf<String>(), VignetteValidator().ids(s(0.25, 0, at = 0.2)))
        assertEquals(listOf<String>(), VignetteValidator().ids(s(0.2, 0, at = 0.23)))
        assertEquals(listOf<String>(), VignetteValidator(setOf("0.2")).ids(s(0.2, 0)))
        val v = VignetteValidator()
        // The 0.2 crossing fails with a 5001 ms gap. The 0.8 crossing, 1000 ms, validates once and
        // is not repeated at the note. A 31 m accuracy sample before the 1.5 crossing and 31 m
        // off-route before the 2.0 crossing each keep the next crossing from counting.
        val steps = listOf(s(0.1, 1000), s(0.35, 6001), s(0.66, 7000), s(0.9, 8000), s(0.8, 8500),
            s(1.4, 9000), s(1.45, 9500, acc = 31f), s(1.6, 10000),
            s(1.9, 11000), s(1.95, 11500, off = 31.0), s(2.1, 12000))
        assertEquals(listOf(listOf(), listOf(), listOf(), listOf("0.8")) + List(7) { listOf<String>() }, steps.map { v.ids(it) })
        assertEquals(setOf("0.8"), v.validatedIds)
    }

    /**
     * Notes a at 1.0 km and b at 1.2 km. A note matches from 300 m ahead to less than 30 m past,
     * while off-route is at most 120 m. At 1.031 km a is 31 m past, so b is taken. When both are
     * in range the list order decides, and triggerMeters 100 shrinks the lead, so 110 m ahead is
     * too far.
     */
    @Test fun approachingNoteMatchesFrom30mPastToTriggerAheadInListOrder() {
        val a = RoadbookNote("a", 1.0, "a.png", "")
        val b = RoadbookNote("b", 1.2, "b.png", "")
        val notes = listOf(a, b)
        assertNull(approachingNote(notes, 0.69, 0.0))
        assertEquals(a, approachingNote(notes, 0.71, 0.0))
        assertEquals(a, approachingNote(notes, 1.029, 120.0))
        assertEquals(b, approachingNote(notes, 1.031, 0.0))
        assertNull(approachingNote(notes, 1.0, 121.0))
        assertEquals(b, approachingNote(listOf(b, a), 0.95, 0.0))
        assertNull(approachingNote(listOf(a.copy(triggerMeters = 100.0)), 0.89, 0.0))
    }

    /**
     * Below 1 m/s the bearing is ignored. Movement of 7 m keeps the heading; 9 m sets 270. After
     * an 11 s gap a 22 m northward move keeps 270, and the next 22 m north, 2 s later, gives 0.
     * Without a bearing, fixes 5 m apart at 12 m accuracy still end at 90.
     */
    @Test fun headingTrustsBearingWhenMovingElseDisplacementOf8m() {
        fun loc(lat: Double, metresEast: Double, t: Long, speed: Float = 0.5f, bearing: Float? = null, acc: Float = 5f) = Location("gps").apply {
            latitude = lat; longitude = metresEast / 111_319.5; accuracy = acc; this.speed = speed
            time = t; elapsedRealtimeNanos = t * 1_000_000; bearing?.let { this.bearing = it }
        }
        val h = NavigationHeading()
        assertEquals(0f, h.update(loc(0.0, 0.0, 1000, bearing = 180f)))
        assertEquals(90f, h.update(loc(0.0, 0.0, 2000, 1f, 90f)))
        assertEquals(90f, h.update(loc(0.0, -7.0, 3000)))
        assertEquals(270f, h.update(loc(0.0, -9.0, 4000)), 0.5f)
        assertEquals(270f, h.update(loc(0.0002, -9.0, 15000)), 0.5f)
        assertEquals(0f, h.update(loc(0.0004, -9.0, 17000)), 0.5f)
        val coarse = NavigationHeading()
        assertEquals(90f, listOf(0.0, 5.0, 10.0, 15.0).mapIndexed { i, m -> coarse.update(loc(0.0, m, 1000L * i + 1000, 5f, acc = 12f)) }.last(), 0.5f)
    }

    /**
     * v1 is the own vehicle and v2 carries the own dorsal "7", so both are skipped. v3 is stale at
     * 15001 ms but kept at 15000. v4 and v5 tie at 0.0004°, 44.5 m, and the lower id v4 wins. From
     * another vehicle, v1 beats v2 the same way.
     */
    @Test fun overtakeSkipsOwnAndStaleAndBreaksTiesByVehicleId() {
        val now = 1_000_000L
        fun rec(dorsal: String, dLat: Double, age: Long) =
            JSONObject().put("dorsal", dorsal).put("lat", -34.0 + dLat).put("lng", -59.0).put("updatedAt", now - age)
        val records = JSONObject().put("v1", rec("1", 0.0001, 0)).put("v2", rec("7", 0.0001, 0))
            .put("v3", rec("3", 0.0002, 15_001)).put("v5", rec("5", 0.0004, 0)).put("v4", rec("4", 0.0004, 0))
        val pick = OvertakePolicy.nearest(records, "v1", "7", -34.0, -59.0, now)!!
        assertEquals("v4" to "4", pick.vehicleId to pick.dorsal)
        assertEquals(44.5, pick.distanceMeters, 1.0)
        records.put("v3", rec("3", 0.0002, 15_000))
        assertEquals("v3", OvertakePolicy.nearest(records, "v1", "7", -34.0, -59.0, now)!!.vehicleId)
        assertEquals("v1", OvertakePolicy.nearest(records, "v9", "9", -34.0, -59.0, now)!!.vehicleId)
    }
}
