/*
 * Holds one detection: its pixel box, score, class index and optional label.
 */
package com.cytedor

import android.graphics.Rect

class Detection(
    @JvmField var boundingBox: Rect, @JvmField val score: Float, val labelIndex: Int, val label: String?
)
