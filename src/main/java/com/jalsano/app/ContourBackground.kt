/*
 * Custom view that paints a light background with concentric outline ellipses as decoration.
 */
package com.jalsano.app

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.View

internal class ContourBackground(context: Context) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun onDraw(canvas: Canvas) {
        canvas.drawColor(Color.rgb(244, 245, 242))
        paint.color = Color.rgb(225, 229, 222)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 1f

        // Draws 23 ellipses centred at 15% of the width and 55% of the height. The horizontal
        // radius grows from 60 to 654 px (60 + 22 × 27), and each vertical radius is 70% of it.
        for (index in 0 until 23) {
            val radius = 60f + index * 27f
            val yRadius = radius * 0.7f
            canvas.drawOval(
                RectF(
                    width * 0.15f - radius,
                    height * 0.55f - yRadius,
                    width * 0.15f + radius,
                    height * 0.55f + yRadius
                ),
                paint
            )
        }
    }
}
