/*
 * Holds one position fix: route km, off-track meters, coordinates, accuracy, elapsed milliseconds.
 */
package com.jalsano.app

data class ValidationSample(
    val km: Double,
    val offTrackMeters: Double,
    val lat: Double,
    val lng: Double,
    val accuracy: Float,
    val elapsedMs: Long,
)
