/*
 * Runs the BlazeFace model through ModelInference on a bitmap and turns each detection into a
 * Face. Each box is widened by fixed fractions of its own size and clipped to the image. create
 * loads blazeface.tflite from the assets with size argument 320, and detectFaces passes null
 * labels.
 */
package com.cytedor

import android.content.res.AssetManager
import android.graphics.Bitmap
import android.graphics.RectF

/**
 * Face detector on the BlazeFace model, run through ModelInference.
 */
class BlazeFace private constructor(private val modelInference: ModelInference) {

    /**
     * Each box is widened by tolX of its width on the left and on the right, and by tolY of its
     * height above and below, then clipped to the image.
     */
    fun detectFaces(img: Bitmap, tolX: Float, tolY: Float): MutableList<Face> {
        val faces = ArrayList<Face>()
        for (detection in modelInference.runDetection(img, null).detections) {
            val box = detection.boundingBox
            // Margins come from the box's own size, for example a 100 px wide box at left 10 with
            // tolX 0.2 gets 20 px per side, so its left clips from -10 to 0 and its right grows by
            // 20 unless the image edge stops it first.
            val marginX = box.width() * tolX
            val marginY = box.height() * tolY
            val widened = RectF(
                maxOf(0f, box.left - marginX), maxOf(0f, box.top - marginY),
                minOf(img.width.toFloat(), box.right + marginX), minOf(img.height.toFloat(), box.bottom + marginY)
            )
            faces.add(Face(widened, detection.score))
        }
        return faces
    }

    companion object {
        fun create(assets: AssetManager): BlazeFace = BlazeFace(ModelInference(assets, "blazeface.tflite", 320))
    }
}
