/*
 * Latitude/longitude box whose containment and overlap tests include edges, so boxes that only
 * touch intersect. Corners run south-west, south-east, north-east, north-west.
 */
package com.jalsano.app

data class MapBounds(val south: Double, val west: Double, val north: Double, val east: Double) {
    fun contains(lat: Double, lng: Double) =
        lat in south..north && lng in west..east

    fun intersects(other: MapBounds) =
        south <= other.north && north >= other.south && west <= other.east && east >= other.west

    val corners get() = listOf(
        RoutePoint(south, west),
        RoutePoint(south, east),
        RoutePoint(north, east),
        RoutePoint(north, west)
    )
}
