/*
 * Measures a route of latitude/longitude points grouped into segments and locates positions on it.
 * The constructor fills running great-circle meters once. nearest projects a fix onto same-segment
 * legs to get route km and off-route meters, pointAt maps a km back to a coordinate, and
 * approachingNote uses both figures to pick a roadbook note.
 */
@file:JvmName("RouteGeometryKt")

package com.jalsano.app

import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/** Points on different segments are not joined; the distance between them counts as zero. */
class RouteGeometry(val points: List<RoutePoint>) {
    /**
     * Declared before init, which writes into it; cumulative[i] is meters from the first point to
     * point i.
     */
    val cumulative = DoubleArray(points.size)
    init {
        require(points.size >= 2)
        for (i in 1 until points.size) {
            val a = points[i - 1]; val b = points[i]
            // A leg across a segment change adds nothing, e.g. A and B on segment 0 and C on
            // segment 1 give cumulative[2] == cumulative[1].
            cumulative[i] = cumulative[i - 1] + if (a.segment == b.segment) distance(a, b) else 0.0
        }
    }
    val lengthKm: Double get() = cumulative.last() / 1000.0

    fun nearest(lat: Double, lng: Double, previousKm: Double? = null): RouteFix {
        // If the window skips every leg, the result keeps previousKm (or 0) with infinite distance
        // and leg 0.
        var bestDistance = Double.POSITIVE_INFINITY; var bestKm = previousKm ?: 0.0; var bestSegment = 0
        // Floor keeps east-west scaling above zero near the poles.
        val cosLat = cos(Math.toRadians(lat)).coerceAtLeast(0.05)
        for (i in 0 until points.lastIndex) {
            val a = points[i]; val b = points[i + 1]; if (a.segment != b.segment) continue
            // With a previous position, only search from 150 m behind to 600 m ahead of it.
            if (previousKm != null && (cumulative[i + 1] < previousKm * 1000 - 150 || cumulative[i] > previousKm * 1000 + 600)) continue
            val lat1 = a.lat; val lng1 = a.lng
            val earth = 6371000.0
            // Leg ends in local meters with the fix at the origin, a flat approximation around the
            // fix.
            val ax = Math.toRadians(lng1 - lng) * earth * cosLat
            val ay = Math.toRadians(lat1 - lat) * earth
            val bx = Math.toRadians(b.lng - lng) * earth * cosLat
            val by = Math.toRadians(b.lat - lat) * earth
            val dx = bx - ax
            val dy = by - ay
            val lenSq = dx * dx + dy * dy
            val segMeters = cumulative[i + 1] - cumulative[i]
            // The km window becomes a fraction of this leg, e.g. previousKm 2 on a leg from 1900
            // to 2100 m gives minT 0 and maxT 1 after clamping.
            val minT = if (previousKm == null || segMeters <= 0.0) 0.0 else ((previousKm * 1000 - 150 - cumulative[i]) / segMeters).coerceIn(0.0, 1.0)
            val maxT = if (previousKm == null || segMeters <= 0.0) 1.0 else ((previousKm * 1000 + 600 - cumulative[i]) / segMeters).coerceIn(minT, 1.0)
            val t = if (lenSq <= 0.0) 0.0 else (-(ax * dx + ay * dy) / lenSq).coerceIn(minT, maxT)
            val projX = ax + dx * t
            val projY = ay + dy * t
            val d = hypot(projX, projY)
            // t is applied to haversine meters, not planar ones, so the km stays consistent with
            // cumulative.
            if (d < bestDistance) { bestDistance = d; bestSegment = i; bestKm = (cumulative[i] + t * (cumulative[i + 1] - cumulative[i])) / 1000 }
        }
        return RouteFix(bestKm, bestDistance, bestSegment)
    }

    fun pointAt(km: Double): RoutePoint {
        // Clamped to the route, then the first same-segment leg ending at or past it is
        // interpolated linearly.
        val meters = (km * 1000.0).coerceIn(0.0, cumulative.last())
        for (i in 0 until points.lastIndex) {
            if (cumulative[i + 1] >= meters && points[i].segment == points[i + 1].segment) {
                val span = cumulative[i + 1] - cumulative[i]
                val t = if (span <= 0.0) 0.0 else (meters - cumulative[i]) / span
                return RoutePoint(
                    points[i].lat + (points[i + 1].lat - points[i].lat) * t,
                    points[i].lng + (points[i + 1].lng - points[i].lng) * t,
                    points[i].segment,
                )
            }
        }
        return points.last()
    }

    companion object {
        fun distance(a: RoutePoint, b: RoutePoint): Double {
            val r = 6371000.0; val p1 = Math.toRadians(a.lat); val p2 = Math.toRadians(b.lat)
            val dp = Math.toRadians(b.lat - a.lat); val dl = Math.toRadians(b.lng - a.lng)
            val h = sin(dp / 2.0).pow(2.0) + cos(p1) * cos(p2) * sin(dl / 2.0).pow(2.0)
            // Haversine; clamping keeps rounding inside asin's domain.
            return 2.0 * r * asin(sqrt(h.coerceIn(0.0, 1.0)))
        }
    }
}

fun approachingNote(notes: List<RoadbookNote>, km: Double, offRouteMeters: Double): RoadbookNote? {
    if (offRouteMeters > 120.0) return null
    // d is meters until the note; it matches from 30 m after the note to triggerMeters before it,
    // taking the first in list order rather than the nearest.
    return notes.firstOrNull { val d = (it.km - km) * 1000.0; d in -30.0..it.triggerMeters }
}
