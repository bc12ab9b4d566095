/*
 * Judges a face found in oriSrc before capture. checkFacePosition first compares the face box's
 * width with the image's width, then checks the box's centre through isCentered. croppedFace cuts
 * the box out of the image again on every read.
 */
package com.cytedor

import android.graphics.Bitmap
import android.graphics.PointF
import kotlin.math.abs

/**
 * A face found in oriSrc, judged for its size and place in the image.
 */
class DetectedFace(val oriSrc: Bitmap, val face: Face?, val distance: Float) {

    enum class FacePosition { NO_FACE, TOO_FAR, TOO_CLOSE, NOT_CENTERED, OK }

    val croppedFace: Bitmap?
        get() {
            val box = face?.boundingBox ?: return null
            // Coordinates are truncated to Int, and createBitmap needs the box to lie inside
            // oriSrc.
            return Bitmap.createBitmap(oriSrc, box.left.toInt(), box.top.toInt(), box.width().toInt(), box.height().toInt())
        }

    /**
     * True when the face's centre lies within 15% of the image's width and of its height from the
     * image's centre.
     */
    val isCentered: Boolean
        get() {
            val box = face?.boundingBox ?: return false
            val center = getImageCenter(oriSrc)
            // In a 400x300 image centred on (200, 150), the face centre may be up to 60 px away
            // across and 45 px away down.
            return abs(box.centerX() - center.x) <= 0.15f * oriSrc.width && abs(box.centerY() - center.y) <= 0.15f * oriSrc.height
        }

    fun getImageCenter(bitmap: Bitmap): PointF = PointF(bitmap.width / 2f, bitmap.height / 2f)

    /**
     * Narrower than 30% of the image's width is too far, wider than 80% too close.
     */
    fun checkFacePosition(ignoreCentering: Boolean): FacePosition {
        val box = face?.boundingBox ?: return FacePosition.NO_FACE
        // Size is checked before centring, so a small face that is also off centre reports
        // TOO_FAR. In a 200-wide image, widths from 60 to 160 pass.
        if (box.width() < 0.3f * oriSrc.width) return FacePosition.TOO_FAR
        if (box.width() > 0.8f * oriSrc.width) return FacePosition.TOO_CLOSE
        if (!ignoreCentering && !isCentered) return FacePosition.NOT_CENTERED
        return FacePosition.OK
    }
}
