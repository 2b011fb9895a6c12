package com.jalsano.app

/**
 * One course of a race: its zip asset (or downloaded package when remote), the zip's sha256, its
 * revision and the roadbook note count it must hold.
 */
data class BundledCourse(
    val id: String,
    val label: String,
    val asset: String,
    val sha256: String,
    val revision: String,
    val expectedNotes: Int,
    val remote: Boolean = false
)
