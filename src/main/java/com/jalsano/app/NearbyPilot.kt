/*
 * Pairs a vehicle id and dorsal with a distance in metres.
 */
package com.jalsano.app

data class NearbyPilot(
    val vehicleId: String,
    val dorsal: String,
    val distanceMeters: Double,
)
