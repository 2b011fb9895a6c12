package com.jalsano.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint

data class SatelliteTile(val image: String, val bounds: MapBounds, val sha256: String)

/**
 * Satellite tiles read from assets under base. Each image is hash-checked before decoding and kept
 * once decoded.
 */
class OfflineSatellite(
    private val context: Context,
    private val base: String,
    val bounds: MapBounds,
    private val tiles: List<SatelliteTile>,
    private val overview: SatelliteTile,
) {
    private val bitmaps = mutableMapOf<String, Bitmap>()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val matrix = Matrix()

    @Synchronized
    private fun bitmap(tile: SatelliteTile): Bitmap = bitmaps.getOrPut(tile.image) {
        val bytes = context.assets.open("$base/${tile.image}").use { it.readBytes() }
        require(NavigationStore.checkHash(bytes, tile.sha256)) { "Imagen satelital dañada" }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: error("Imagen satelital ilegible")
    }

    /**
     * The overview tile is drawn when asked for or when no tile meets the viewport; otherwise every
     * tile that meets it. Each bitmap is stretched onto its four projected corners.
     */
    fun draw(canvas: Canvas, projection: MapProjection, viewport: MapBounds, overview: Boolean) {
        val visible = tiles.filter { it.bounds.intersects(viewport) }
        for (tile in if (overview || visible.isEmpty()) listOf(this.overview) else visible) {
            // Corners in order SW, SE, NE, NW.
            val points = tile.bounds.corners.map(projection::project)
            if (points.any { it.x.isNaN() || it.y.isNaN() }) continue
            val image = bitmap(tile)
            val w = image.width.toFloat()
            val h = image.height.toFloat()
            val target = FloatArray(8).also { points.forEachIndexed { i, p -> it[i * 2] = p.x; it[i * 2 + 1] = p.y } }
            if (matrix.setPolyToPoly(floatArrayOf(0f, h, w, h, w, 0f, 0f, 0f), 0, target, 0, 4)) canvas.drawBitmap(image, matrix, paint)
        }
    }
}
