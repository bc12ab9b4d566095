/*
 * Describes one item for the overlay view and draws it around its stored point when
 * OverlayView.onDraw runs. The private constructor holds every field, and each public constructor
 * fills only the fields for its kind. draw picks the kind by what is set: text first, then bitmap,
 * otherwise an oval in color. Mirroring uses the shared previewSize that DecoratedCameraPreview
 * sets on layout.
 */
package com.cytedor

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Point
import android.graphics.PointF
import android.graphics.RectF

/**
 * One shape drawn over the camera preview: an oval or circle, a text, or a bitmap, placed in the
 * preview's pixels. A mirrored overlay is flipped across the preview's vertical centre line.
 */
class Overlay private constructor(
    val paint: Paint, val center: PointF, val mirrored: Boolean, val color: Int = 0, val radius: Float = 0f,
    val oval: Boolean = false, val text: String? = null, val bitmap: Bitmap? = null
) {

    /**
     * An oval is this many times taller than its radius is wide.
     */
    val ovalMultiplier = 1.3f

    /**
     * A guide oval (or circle) in color, its centre moved by offsetX and offsetY.
     */
    constructor(
        context: Context, paint: Paint, color: Int, offsetX: Int, offsetY: Int, center: Point,
        radius: Float, oval: Boolean, mirrored: Boolean
    ) : this(
        paint, PointF((center.x + offsetX).toFloat(), (center.y + offsetY).toFloat()), mirrored, color, radius, oval
    )

    /**
     * The position is the text's baseline anchor, placed according to the paint's own alignment.
     */
    constructor(context: Context, paint: Paint, text: String, position: PointF, mirrored: Boolean) :
            this(paint, position, mirrored, text = text)

    /**
     * A bitmap centred on position.
     */
    constructor(context: Context, paint: Paint, bitmap: Bitmap, position: PointF, mirrored: Boolean) :
            this(paint, position, mirrored, bitmap = bitmap)

    fun draw(canvas: Canvas) {
        // With a 1080-wide preview, a mirrored centre x of 300 is drawn at 780; while previewSize
        // is still null, mirrored overlays draw unflipped.
        val x = if (mirrored && previewSize != null) previewSize!!.x - center.x else center.x
        val y = center.y
        val text = text
        val bitmap = bitmap
        if (text != null) {
            canvas.drawText(text, x, y, paint)
        } else if (bitmap != null) {
            canvas.drawBitmap(bitmap, x - bitmap.width / 2f, y - bitmap.height / 2f, paint)
        } else {
            // Works on a copy, so the caller's paint keeps its own color for the other overlays
            // that share it.
            val shapePaint = Paint(paint)
            shapePaint.color = color
            // Radius 100 gives a box 200 wide and 260 tall for an oval, or 200 by 200 for a
            // circle.
            val height = if (oval) radius * ovalMultiplier else radius
            canvas.drawOval(RectF(x - radius, y - height, x + radius, y + height), shapePaint)
        }
    }

    /**
     * Volatile because it is written on layout and read in draw, with one value for all overlays.
     */
    companion object {
        /**
         * The preview's size in pixels, set when the preview is laid out.
         */
        @Volatile
        var previewSize: Point? = null
    }
}
