/*
 * Splits a map's features into render layers at construction; roads are features with no other
 * flag and no "area:" kind, with major roads sorted last.
 */
package com.jalsano.app

data class OfflineMap(
    val bounds: MapBounds,
    val features: List<MapFeature>,
    val timestamp: String,
) {
    val areas: List<MapFeature> = features.filter { it.area }

    val waters: List<MapFeature> = features.filter { it.water }

    val roads: List<MapFeature> = features.filter {
        !it.area && !it.water && !it.place && !it.kind.startsWith("area:")
    }.sortedBy { if (it.major) 1 else 0 }

    val places: List<MapFeature> = features.filter { it.place }
}
