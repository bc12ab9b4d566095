/*
 * Decodes Base64 text to a Bitmap; malformed Base64 makes Base64.decode throw instead of returning
 * null.
 */
package com.cytedor

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64

object ImageProcessor {

    /**
     * Base64 with default flags to a Bitmap; null when the bytes are not an image.
     */
    fun stringToBitmap(string: String): Bitmap? {
        val bytes = Base64.decode(string, Base64.DEFAULT)
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    }
}
