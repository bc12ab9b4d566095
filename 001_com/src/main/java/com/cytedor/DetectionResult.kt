/*
 * Holds one result: a float box, text, category and integer score.
 */
package com.cytedor

import android.graphics.RectF

class DetectionResult(
    val boundingBox: RectF, val text: String, val category: String, val score: Int
)
