/*
 * Paints an OfflineMap onto a Canvas in fixed layers, back to front: a background clipped to the
 * map's projected bounds, filled areas, water lines, then roads in two passes (a wider casing,
 * then the fill), and finally text labels. Every layer first skips features whose bounds miss the
 * viewport, and larger `across` values hide more detail. One Paint is reused throughout, so each
 * step sets the style, color, width and effect it needs before drawing. Labels are collected
 * first, place names before road names, and are only drawn once all collision checks are done.
 */
package com.jalsano.app

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.RectF
import android.graphics.Typeface
import kotlin.math.hypot

class OfflineMapRenderer {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    fun draw(
        canvas: Canvas,
        map: OfflineMap,
        viewport: MapBounds,
        across: Double,
        density: Float,
        overview: Boolean,
        projection: MapProjection,
    ) {
        // Closed outline of the map's bounds; it serves both as the clip for every later draw and
        // as the background shape.
        val clip = projection.path(map.bounds.corners, true)

        // Balanced by restore() at the end, which removes this clip from the caller's canvas.
        canvas.save()
        canvas.clipPath(clip)
        paint.style = Paint.Style.FILL
        paint.color = Color.rgb(242, 243, 241)
        canvas.drawPath(clip, paint)

        map.areas
            .filter { it.bounds.intersects(viewport) }
            .forEach { area ->
                paint.color = when (area.kind) {
                    "area:water" -> Color.rgb(167, 207, 230)
                    "area:forest", "area:wood" -> Color.rgb(183, 213, 169)
                    "area:grass", "area:meadow", "area:scrub" -> Color.rgb(207, 225, 188)
                    "area:farmland", "area:orchard" -> Color.rgb(226, 231, 200)
                    else -> Color.rgb(230, 231, 230)
                }
                canvas.drawPath(projection.path(area.points, true), paint)
            }

        paint.style = Paint.Style.STROKE
        paint.strokeJoin = Paint.Join.ROUND
        paint.strokeCap = Paint.Cap.ROUND

        // From an `across` of 20,000 upward, only features of kind "water:river" are drawn; at
        // 25,000 a stream is skipped.
        map.waters
            .filter { it.bounds.intersects(viewport) && (across < 20_000 || it.kind == "water:river") }
            .forEach { water ->
                paint.color = Color.rgb(133, 188, 217)
                paint.strokeWidth = (if (water.kind == "water:river") 3f else 1.4f) * density
                canvas.drawPath(projection.path(water.points), paint)
            }

        // Road widths scale inversely with `across`, clamped: 1,200 gives 1.0, 600 gives 2.0 and
        // is capped at 1.1, and 10,000 gives 0.12 and is raised to 0.22.
        val drawScale = (1_200.0 / across).coerceIn(0.22, 1.1).toFloat()
        val roads = map.roads
            .asSequence()
            .filter { it.bounds.intersects(viewport) }
            .filter { across <= 14_000 || !it.small }
            .filter { across <= 80_000 || it.major }
            .map { road ->
                val segments = projection.lineSegments(road.points)
                val routePath = Path()
                // Each segment becomes its own subpath, so the path never joins the end of one
                // segment to the start of the next.
                segments.forEach { (first, second) ->
                    routePath.moveTo(first.x, first.y)
                    routePath.lineTo(second.x, second.y)
                }
                Road(
                    feature = road,
                    path = routePath,
                    lines = segments,
                    width = (if (road.major) 9f else if (road.small) 3f else 6f) * drawScale * density,
                )
            }
            .toList()

        // All casings are drawn before any fill, so at crossings the fills cover the darker edges
        // instead of cutting through each other.
        roads.forEach { road ->
            paint.color = if (road.feature.small) Color.rgb(187, 178, 154) else Color.rgb(195, 199, 201)
            paint.strokeWidth = road.width + 1.3f * density
            // Clears any dash effect left on the shared paint by an earlier draw.
            paint.pathEffect = null
            canvas.drawPath(road.path, paint)
        }

        roads.forEach { road ->
            paint.color = when {
                road.feature.major -> Color.rgb(255, 220, 143)
                road.feature.small -> Color.rgb(247, 244, 230)
                else -> Color.WHITE
            }
            paint.strokeWidth = road.width
            // Footpath-like kinds get a dash of 4 by 3 density units; every other road must reset
            // the effect to null.
            paint.pathEffect = if (road.feature.kind in setOf("path", "footway", "cycleway", "steps")) {
                DashPathEffect(floatArrayOf(4f * density, 3f * density), 0f)
            } else {
                null
            }
            canvas.drawPath(road.path, paint)
        }

        // Labels are filled text, so the stroke and dash settings from the road passes must not
        // carry over.
        paint.pathEffect = null
        paint.style = Paint.Style.FILL
        val labelRects = mutableListOf<RectF>()
        val placedNames = linkedSetOf<String>()
        val labels = mutableListOf<Triple<String, PointF, Boolean>>()
        val screenWidth = canvas.width.toFloat()
        val screenHeight = canvas.height.toFloat()

        // Queues a label unless it is off-screen, duplicated, over the limit or overlapping another.
        fun addLabel(name: String, point: PointF, bold: Boolean): Boolean {
            if (!point.x.isFinite() || !point.y.isFinite() || name.isBlank()) return false
            // Duplicates are checked on the full name, while the queued and measured text is cut
            // to 42 characters.
            if (name in placedNames || labels.size >= 45) return false
            val displayName = name.take(42)
            paint.textSize = (if (bold) 13f else 10.5f) * density
            paint.typeface = if (bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
            val half = paint.measureText(displayName) / 2f
            val padding = 5f * density
            // Text is drawn on a baseline at point.y, so the box reaches 15 density units above
            // that baseline and `padding` below it.
            val rect = RectF(
                point.x - half - padding,
                point.y - 15f * density,
                point.x + half + padding,
                point.y + padding,
            )
            val margin = 8f * density
            // The whole box must sit at least 8 density units inside the canvas edges.
            if (rect.left < margin || rect.right > screenWidth - margin ||
                rect.top < margin || rect.bottom > screenHeight - margin
            ) return false
            // Labels queued earlier win a collision, so place names take priority over road names.
            if (labelRects.any { RectF.intersects(it, rect) }) return false
            labelRects += rect
            placedNames += name
            labels += Triple(displayName, point, bold)
            return true
        }

        map.places
            .filter { it.bounds.intersects(viewport) }
            .forEach { addLabel(it.name, projection.project(it.points.first()), bold = true) }

        // Road names are queued only in detailed views narrower than 7,500.
        if (!overview && across < 7_500) {
            roads
                .sortedByDescending { it.feature.major }
                .forEach { road ->
                    val name = road.feature.name
                    if (name.isBlank() || road.feature.small) return@forEach
                    paint.textSize = 10.5f * density
                    paint.typeface = Typeface.DEFAULT
                    // The chosen segment must be at least as long as the text plus 12 density
                    // units; 60px of text at density 1 needs 72px.
                    val desiredWidth = paint.measureText(name.take(42)) + 12f * density
                    // Longest segment whose midpoint lies on screen.
                    var longest = 0f
                    var middle: PointF? = null
                    road.lines.forEach { (first, second) ->
                        val center = PointF((first.x + second.x) / 2f, (first.y + second.y) / 2f)
                        val length = hypot(second.x - first.x, second.y - first.y)
                        // Only the midpoint is tested against the raw screen size here; the margin
                        // rule is applied later in addLabel.
                        if (length > longest && center.x in 0f..screenWidth && center.y in 0f..screenHeight) {
                            longest = length
                            middle = center
                        }
                    }
                    val labelPoint = middle
                    if (longest >= desiredWidth && labelPoint != null) {
                        addLabel(name, labelPoint, bold = false)
                    }
                }
        }

        // Each label is drawn twice: a white stroked halo first, then the dark fill on top of it.
        labels.forEach { (name, point, bold) ->
            paint.textSize = (if (bold) 13f else 10.5f) * density
            paint.typeface = if (bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
            paint.textAlign = Paint.Align.CENTER
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = 3f * density
            paint.color = Color.WHITE
            canvas.drawText(name, point.x, point.y, paint)
            paint.style = Paint.Style.FILL
            paint.color = Color.rgb(83, 92, 98)
            canvas.drawText(name, point.x, point.y, paint)
        }

        canvas.restore()
        // Typeface and alignment are not covered by canvas.restore(), so they are reset on the
        // paint directly.
        paint.typeface = Typeface.DEFAULT
        paint.textAlign = Paint.Align.LEFT
    }

    /**
     * Keeps a road's built path together with its projected segments, so label placement reuses
     * the same geometry that was drawn.
     */
    private data class Road(
        val feature: MapFeature,
        val path: Path,
        val lines: List<Pair<PointF, PointF>>,
        val width: Float,
    )
}
