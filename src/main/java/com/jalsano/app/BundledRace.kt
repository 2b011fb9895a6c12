/*
 * Holds one race's display text, logo asset path and course list.
 */
package com.jalsano.app

data class BundledRace(
    val id: String,
    val name: String,
    val location: String,
    val dates: String,
    val logoAsset: String,
    val courses: List<BundledCourse>,
    val logoData: String = ""
)
