/*
 * Picks the closest other pilot within 300 m from a JSON map of live positions keyed by vehicle
 * id, and formats the question the panel shows for that pilot.
 */
package com.jalsano.app

import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import org.json.JSONObject

object OvertakePolicy {
    /**
     * Matches the 15 s freshness window the panel applies to its own GPS fix.
     */
    const val MAX_AGE_MS = 15_000L

    /**
     * Skips entries that are not objects, match our own id or dorsal, have invalid coordinates, or
     * have an updatedAt outside −5 s to 15 s; a missing updatedAt defaults to 0, making the age
     * huge. Ties on distance are broken by vehicle id.
     */
    fun nearest(records: JSONObject, ownId: String, ownDorsal: String, lat: Double, lng: Double, now: Long): NearbyPilot? {
        if (!validCoordinates(lat, lng)) return null
        return records.keys().asSequence().mapNotNull { id ->
            val data = records.optJSONObject(id) ?: return@mapNotNull null
            // The dorsal falls back to "number", then to the record key.
            val dorsal = data.optString("dorsal", data.optString("number", id))
            val targetLat = data.optDouble("lat", Double.NaN)
            val targetLng = data.optDouble("lng", Double.NaN)
            val age = now - data.optLong("updatedAt", 0L)
            if (id == ownId || dorsal == ownDorsal || !validCoordinates(targetLat, targetLng) || age !in -5000..MAX_AGE_MS) return@mapNotNull null
            // Haversine distance in meters
            val dLat = Math.toRadians(targetLat - lat)
            val dLng = Math.toRadians(targetLng - lng)
            val a = sin(dLat / 2).pow(2) + cos(Math.toRadians(lat)) * cos(Math.toRadians(targetLat)) * sin(dLng / 2).pow(2)
            // Uses an Earth radius of 6,371,000 m. Clamping keeps rounding error from pushing the
            // value past 1 and making asin return NaN. Example: points 0.001° of latitude apart
            // give about 111 m.
            val distance = 6_371_000.0 * 2 * asin(sqrt(a.coerceIn(0.0, 1.0)))
            if (distance <= 300.0) NearbyPilot(id, dorsal, distance) else null
        }.sortedWith(compareBy<NearbyPilot> { it.distanceMeters }.thenBy { it.vehicleId }).firstOrNull()
    }

    /**
     * Also rejects the NaN defaults used for missing lat/lng.
     */
    private fun validCoordinates(lat: Double, lng: Double): Boolean =
        lat.isFinite() && lng.isFinite() && lat in -90.0..90.0 && lng in -180.0..180.0

    /**
     * The distance is rounded to whole metres, so 111.2 shows as 111.
     */
    fun question(pilot: NearbyPilot): String =
        "¿Solicitar sobrepaso al piloto Nº ${pilot.dorsal}, a ${pilot.distanceMeters.roundToInt()} metros?"
}
