/*
 * Derives a travel heading in degrees from location fixes and returns the last value when a fix
 * can't improve it. Fixes moving at 1 m/s or more use their own bearing. Slower ones use the
 * bearing from a stored anchor fix. reset clears both.
 */
package com.jalsano.app

import android.location.Location
import kotlin.math.max

internal class NavigationHeading {
    private var anchor: Location? = null
    private var heading = 0f

    fun reset() {
        anchor = null
        heading = 0f
    }

    fun update(fix: Location): Float {
        // Fixes with missing or over-30 m accuracy change nothing, not even the anchor.
        if (!fix.hasAccuracy() || fix.accuracy > 30f || fix.accuracy < 0f) return heading
        val previous = anchor
        val fastSample = fix.hasSpeed() && fix.speed >= 1f
        if (fix.hasBearing() && fastSample && fix.bearing.isFinite()) {
            // Normalises into 0 to 360, so that -90 becomes 270.
            heading = ((fix.bearing % 360f) + 360f) % 360f
        } else if (previous != null) {
            // Monotonic elapsed time is preferred, and wall-clock time is used when either fix
            // lacks it.
            val elapsed = if (fix.elapsedRealtimeNanos > 0L && previous.elapsedRealtimeNanos > 0L) {
                (fix.elapsedRealtimeNanos - previous.elapsedRealtimeNanos) / 1_000_000L
            } else {
                fix.time - previous.time
            }
            if (elapsed in 1L..10_000L && previous.distanceTo(fix) >= max(8f, max(fix.accuracy, previous.accuracy))) {
                heading = ((previous.bearingTo(fix) % 360f) + 360f) % 360f
            }
        }
        // The anchor moves only after max(8 m, either accuracy) or 10 s, so slow movement
        // accumulates.
        if (previous == null || previous.distanceTo(fix) >= max(8f, max(fix.accuracy, previous.accuracy)) || fix.time - previous.time > 10_000L) anchor = Location(fix)
        return heading
    }
}
