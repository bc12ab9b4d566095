package com.cytedor

import android.graphics.RectF

/**
 * One detected face: its box in the image's pixels and the detector's score.
 */
class Face(val boundingBox: RectF, val score: Float)
