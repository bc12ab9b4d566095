/*
 * Stacks the camera SurfaceView and an OverlayView in a FrameLayout, and the later child draws on
 * top. drawOverlays swaps the overlay view's list and invalidates it, so onDraw repaints with the
 * new list. onSizeChanged publishes the laid-out size to Overlay.previewSize, which mirrored
 * overlays use.
 */
package com.cytedor

import android.content.Context
import android.graphics.Canvas
import android.graphics.Point
import android.util.AttributeSet
import android.view.SurfaceView
import android.view.View
import android.widget.FrameLayout

/**
 * The camera's SurfaceView with a view above it that draws the current overlays.
 */
class DecoratedCameraPreview(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    constructor(context: Context) : this(context, null)

    val surfaceView = SurfaceView(context)
    val overlayView = OverlayView(context)

    init {
        addView(surfaceView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(overlayView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Overlay.previewSize is one shared value, so the preview laid out most recently sets it
        // for every overlay.
        Overlay.previewSize = Point(w, h)
    }

    fun drawOverlays(overlays: Overlays) {
        overlayView.overlays = overlays
        // invalidate only schedules a redraw; the list is read when onDraw runs.
        overlayView.invalidate()
    }

    class OverlayView(context: Context) : View(context) {
        var overlays: Overlays? = null

        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)
            // Draws nothing until the first drawOverlays call.
            overlays?.overlays?.forEach { it.draw(canvas) }
        }
    }
}
