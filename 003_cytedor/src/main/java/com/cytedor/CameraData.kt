/*
 * Carries one frame from CameraActivityCompat.onPreviewFrame and turns it into an upright Bitmap
 * when asked. getBitmap converts each pixel of the crop from NV21 to ARGB in plain Kotlin, then
 * rotates the result by orientation.
 */
package com.cytedor

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect

/**
 * One NV21 preview frame, its size, and the camera's orientation: the clockwise rotation that
 * makes it upright.
 */
class CameraData(val data: ByteArray, val width: Int, val height: Int, val orientation: Int) {

    /**
     * The part of the frame that getBitmap decodes; the whole frame when null.
     */
    var cropRect: Rect? = null

    /**
     * The frame, cropped and turned upright, as ARGB_8888; null when it can't be decoded.
     */
    fun getBitmap(): Bitmap? {
        val crop = cropRect ?: Rect(0, 0, width, height)
        // A 640x480 frame needs 460800 bytes: width*height for luma plus half that again for
        // chroma. Shorter data, an empty crop or a crop reaching past the frame returns null.
        if (data.size < width * height * 3 / 2 || crop.isEmpty || !Rect(0, 0, width, height).contains(crop)) return null
        val pixels = IntArray(crop.width() * crop.height())
        for (y in crop.top until crop.bottom) {
            for (x in crop.left until crop.right) {
                val luma = data[y * width + x].toInt() and 0xFF
                // NV21: after the luma plane, one V,U pair for each 2x2 block.
                val chroma = width * height + (y shr 1) * width + (x and 1.inv())
                // Bytes are masked to 0..255 and chroma is centred on 128, so a pixel with V = U =
                // 128 gets r = g = b = luma.
                val v = (data[chroma].toInt() and 0xFF) - 128
                val u = (data[chroma + 1].toInt() and 0xFF) - 128
                // Clamping keeps strong chroma from pushing a channel outside 0..255 before it is
                // packed.
                val r = (luma + 1.402f * v).toInt().coerceIn(0, 255)
                val g = (luma - 0.344f * u - 0.714f * v).toInt().coerceIn(0, 255)
                val b = (luma + 1.772f * u).toInt().coerceIn(0, 255)
                // Alpha goes in the top byte, and the index is taken relative to the crop's
                // top-left corner.
                pixels[(y - crop.top) * crop.width() + x - crop.left] = (0xFF shl 24) or (r shl 16) or (g shl 8) or b
            }
        }
        val bitmap = Bitmap.createBitmap(pixels, crop.width(), crop.height(), Bitmap.Config.ARGB_8888)
        // Orientations 0 and 360 skip the rotation; 90 or 270 turn a 640x480 crop into a 480x640
        // bitmap.
        if (orientation % 360 == 0) return bitmap
        val matrix = Matrix()
        matrix.postRotate(orientation.toFloat())
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, false)
    }
}
