/*
 * A position on the route: kilometre, distance in metres, and segment index.
 */
package com.jalsano.app

data class RouteFix(
    val km: Double,
    val distanceMeters: Double,
    val segmentIndex: Int
)
