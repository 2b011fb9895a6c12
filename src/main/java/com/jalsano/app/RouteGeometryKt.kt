@file:JvmName("RouteGeometryKt")

package com.jalsano.app

fun approachingNote(notes: List<RoadbookNote>, km: Double, offRouteMeters: Double): RoadbookNote? {
    if (offRouteMeters > 120.0) return null
    // A note matches from 30 m past it up to its triggerMeters ahead; list order, not nearness,
    // picks the result.
    return notes.firstOrNull { val d = (it.km - km) * 1000.0; d in -30.0..it.triggerMeters.toDouble() }
}
