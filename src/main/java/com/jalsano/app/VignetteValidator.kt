/*
 * Marks roadbook notes as validated as reliable position fixes reach or pass them, keeping the
 * validated ids and the last accepted fix across calls, so each accept returns only newly
 * validated notes.
 */
package com.jalsano.app

import kotlin.math.abs

class VignetteValidator(initial: Set<String> = emptySet()) {
    private val mutableIds = initial.toMutableSet()
    private var previous: ValidationSample? = null

    val validatedIds: Set<String> get() = mutableIds

    fun accept(
        notes: List<RoadbookNote>,
        geometry: RouteGeometry,
        fix: ValidationSample
    ): List<RoadbookNote> {
        // Unreliable fixes reset the sequence and validate nothing
        if (
            !fix.accuracy.isFinite() ||
            fix.accuracy < 0f ||
            fix.accuracy > 30f ||
            fix.offTrackMeters > 30.0 ||
            !fix.km.isFinite()
        ) {
            previous = null
            return emptyList()
        }

        // Consecutive fixes moving forward by a plausible step may pass over notes
        val last = previous
        // For example, a last fix at km 1.00 and 1000 ms followed by km 1.20 at 3000 ms counts as
        // a sequence, so a note at km 1.10 is validated.
        val sequence = last != null &&
            fix.elapsedMs - last.elapsedMs in 1..5000L &&
            fix.km >= last.km &&
            fix.km - last.km <= 0.25

        // Otherwise the fix must lie within 0.04 km of the note and within 25.0 of its route
        // point.
        val hits = notes.filter { note ->
            note.id !in mutableIds &&
                (abs(fix.km - note.km) <= 0.04 && RouteGeometry.distance(geometry.pointAt(note.km), RoutePoint(fix.lat, fix.lng)) <= 25.0 ||
                sequence && last.km < note.km && fix.km >= note.km)
        }
        hits.forEach { mutableIds += it.id }
        previous = fix
        return hits
    }
}
