/*
 * Holds a map feature's point list with flags derived from its kind string: road classes by exact
 * name, and areas, water and places by prefix.
 */
package com.jalsano.app

data class MapFeature(
    val id: String,
    val kind: String,
    val name: String,
    val points: List<RoutePoint>,
    val bounds: MapBounds,
) {
    /**
     * A ring needs at least four points whose first and last coordinates match exactly.
     */
    val closed: Boolean = points.size >= 4 && points.first().lat == points.last().lat && points.first().lng == points.last().lng
    val major: Boolean = kind in setOf("motorway", "trunk", "primary", "secondary", "tertiary", "motorway_link", "trunk_link", "primary_link", "secondary_link", "tertiary_link")
    val small: Boolean = kind in setOf("service", "track", "path", "footway", "cycleway", "steps", "bridleway")
    /**
     * An area kind still counts as an area only when its ring is closed.
     */
    val area: Boolean = kind.startsWith("area:") && closed
    val water: Boolean = kind.startsWith("water:")
    val place: Boolean = kind.startsWith("place:")
}
