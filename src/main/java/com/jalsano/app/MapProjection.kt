/*
 * Converts geographic points to screen pixels for a rotated, tilted view centred on a given
 * position, and back. A point is flattened to metres around the centre, scaled to pixels, rotated,
 * then passed through a perspective divide, and unproject undoes these steps in reverse order. The
 * screen corners are unprojected once into a ground quadrilateral. Lines and rings are clipped
 * against it before projection, so only their visible parts are converted.
 */
package com.jalsano.app

import android.graphics.Path
import android.graphics.PointF
import kotlin.math.cos
import kotlin.math.sin

class MapProjection(
    private val lat: Double,
    private val lng: Double,
    across: Double,
    rotation: Float,
    private val centerY: Float,
    private val pitch: Float,
    private val width: Int,
    private val height: Int,
) {
    /**
     * Pixels per metre, with across being the metres shown over the view width.
     */
    private val scale = width / across
    /**
     * Floored at 0.05 so east-west distances and the division in unproject stay finite near the
     * poles.
     */
    private val cosLat = cos(Math.toRadians(lat)).coerceAtLeast(.05)
    private val c = cos(Math.toRadians(rotation.toDouble()))
    private val s = sin(Math.toRadians(rotation.toDouble()))
    private val tiltC = cos(Math.toRadians(pitch.toDouble()))
    private val tiltS = sin(Math.toRadians(pitch.toDouble()))
    private val focal = height.coerceAtLeast(1) * 1.15
    private val cx = width / 2.0
    private data class Plane(val x: Double, val y: Double)
    /**
     * Corners run top-left, top-right, bottom-right, bottom-left, and the clipping code treats a
     * non-negative side against each edge as inside.
     */
    private val frustum = listOf(inverse(0f, 0f), inverse(width.toFloat(), 0f), inverse(width.toFloat(), height.toFloat()), inverse(0f, height.toFloat()))

    /**
     * Equirectangular offset in metres with north as negative y, scaled to pixels and rotated by
     * the view rotation.
     */
    private fun ground(point: RoutePoint): Plane {
        val x = Math.toRadians(point.lng - lng) * 6_371_000.0 * cosLat * scale
        val y = -Math.toRadians(point.lat - lat) * 6_371_000.0 * scale
        return Plane(c * x + s * y, -s * x + c * y)
    }

    /**
     * Inverts screen: y is solved from the vertical offset to centerY, then x is recovered by
     * undoing the divide at that depth.
     */
    private fun inverse(x: Float, y: Float): Plane {
        val planeY = (y - centerY).toDouble() / (tiltC + tiltS * (y - centerY).toDouble() / focal)
        return Plane((x - cx) * (1 - tiltS * planeY / focal), planeY)
    }

    private fun screen(p: Plane): PointF {
        val d = 1 - p.y * tiltS / focal
        // Points at or past the horizon have no finite image and come back as NaN.
        if (d <= .00001) return PointF(Float.NaN, Float.NaN)
        return PointF((cx + p.x / d).toFloat(), (centerY + tiltC * p.y / d).toFloat())
    }

    /**
     * The sign of this cross product shows which side of the line from a to b the point p lies on,
     * and it is zero on the line.
     */
    private fun side(a: Plane, b: Plane, p: Plane) = (b.x - a.x) * (p.y - a.y) - (b.y - a.y) * (p.x - a.x)
    private fun interpolate(a: Plane, b: Plane, t: Double) = Plane(a.x + (b.x - a.x) * t, a.y + (b.y - a.y) * t)

    fun project(point: RoutePoint): PointF = screen(ground(point))

    fun unproject(x: Float, y: Float): RoutePoint {
        val plane = inverse(x, y)
        val ne = c * plane.x - s * plane.y
        val nn = s * plane.x + c * plane.y
        // Latitude is clamped to ±85 degrees, and longitude is left unwrapped.
        return RoutePoint((lat - Math.toDegrees(nn / scale / 6_371_000.0)).coerceIn(-85.0, 85.0), lng + Math.toDegrees(ne / scale / 6_371_000.0 / cosLat))
    }

    /**
     * Parametric clip of a to b against the convex frustum, where enter and exit bound the visible
     * fraction. For example, sa = -2 and sb = 6 move the entry to t = 2 / 8 = 0.25.
     */
    private fun clippedLine(a: Plane, b: Plane): Pair<Plane, Plane>? {
        var enter = 0.0
        var exit = 1.0
        for (index in frustum.indices) {
            val edgeStart = frustum[index]
            val edgeEnd = frustum[(index + 1) % frustum.size]
            val sa = side(edgeStart, edgeEnd, a)
            val sb = side(edgeStart, edgeEnd, b)
            if (sa < 0.0 && sb < 0.0) return null
            if (sa < 0.0) enter = maxOf(enter, sa / (sa - sb))
            else if (sb < 0.0) exit = minOf(exit, sa / (sa - sb))
            if (enter > exit) return null
        }
        return interpolate(a, b, enter) to interpolate(a, b, exit)
    }

    fun lineSegments(points: List<RoutePoint>): List<Pair<PointF, PointF>> {
        if (points.size < 2) return emptyList()
        val result = mutableListOf<Pair<PointF, PointF>>()
        var previous = ground(points.first())
        for (index in 1 until points.size) {
            val next = ground(points[index])
            // Neighbours with different segment values are not joined, which leaves a gap.
            if (points[index].segment == points[index - 1].segment) {
                clippedLine(previous, next)?.let { (start, end) -> result.add(screen(start) to screen(end)) }
            }
            previous = next
        }
        return result
    }

    /**
     * Open lines become separate move and line pairs, while closed rings are clipped as polygons
     * so fills stay inside the view.
     */
    fun path(points: List<RoutePoint>, closed: Boolean = false): Path {
        if (!closed) return Path().also { path -> lineSegments(points).forEach { (start, end) -> path.moveTo(start.x, start.y); path.lineTo(end.x, end.y) } }
        var clipped = points.map { ground(it) }
        // Each frustum edge keeps the inside vertices and inserts the points where the ring
        // crosses it. Seeding previous with the last vertex covers the closing edge.
        for (index in frustum.indices) {
            if (clipped.isEmpty()) break
            val edgeStart = frustum[index]
            val edgeEnd = frustum[(index + 1) % frustum.size]
            val next = mutableListOf<Plane>()
            var previous = clipped.last()
            var previousSide = side(edgeStart, edgeEnd, previous)
            clipped.forEach { current ->
                val currentSide = side(edgeStart, edgeEnd, current)
                if ((currentSide >= 0.0) != (previousSide >= 0.0)) next.add(interpolate(previous, current, previousSide / (previousSide - currentSide)))
                if (currentSide >= 0.0) next.add(current)
                previous = current
                previousSide = currentSide
            }
            clipped = next
        }
        return Path().also { path ->
            clipped.map(::screen).forEachIndexed { index, point -> if (index == 0) path.moveTo(point.x, point.y) else path.lineTo(point.x, point.y) }
            // A ring lying fully outside the view ends up empty and yields an empty Path.
            if (clipped.isNotEmpty()) path.close()
        }
    }
}
