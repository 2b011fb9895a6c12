/*
 * One roadbook entry at a kilometre mark, with a 300-metre default trigger.
 */
package com.jalsano.app

data class RoadbookNote(
    val id: String,
    val km: Double,
    val image: String,
    val title: String,
    val triggerMeters: Double = 300.0
)
