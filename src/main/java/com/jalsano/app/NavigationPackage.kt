/*
 * Bundles a named route geometry with its notes and directory.
 */
package com.jalsano.app

import java.io.File

data class NavigationPackage(
    val name: String,
    val geometry: RouteGeometry,
    val notes: List<RoadbookNote>,
    val directory: File,
)
