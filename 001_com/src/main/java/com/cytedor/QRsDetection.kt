/*
 * Wraps a QR detection model and provides bitmap helpers around it. The constructor builds a
 * ModelInference over the qrsDetection.tflite asset with 320 and fixes two labels, so class 0
 * reads as Blurred_QR and class 1 as QR. detect converts the frame to grayscale with
 * convertToGrayscale and hands it, with those labels, to runDetection. The crop methods cut a
 * region out of a bitmap, such as one given by a returned box.
 */
package com.cytedor

import android.content.res.AssetManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF

class QRsDetection(assetManager: AssetManager) {
    private val modelInference: ModelInference
    private val labels: Array<String>

    init {
        modelInference = ModelInference(assetManager, "qrsDetection.tflite", 320)
        labels = arrayOf("Blurred_QR", "QR")
    }

    fun detect(image: Bitmap): DetectionResults {
        val grayscaleImage: Bitmap = convertToGrayscale(image)
        return modelInference.runDetection(grayscaleImage, labels)
    }


    /**
     * Crops the box plus a margin on every side, each margin being marginPct of the whole image's
     * width or height. The origin is clamped to 0, and the size is trimmed so the crop ends at
     * least one pixel before the right and bottom edges. Example: a 1000x800 image, box
     * (100,100,300,200) and 0.05 give margins 50 and 40, x 50, y 60, and a 300 by 180 crop.
     */
    fun cropBoundingBox(image: Bitmap, boundingBox: Rect, marginPct: Float): Bitmap {
        var newWidth = boundingBox.width()
        // Zero or negative box sizes become 1, so a degenerate box still yields a positive size.
        if (newWidth <= 0) {
            newWidth = 1
        }
        var newHeight = boundingBox.height()
        if (newHeight <= 0) {
            newHeight = 1
        }
        val marginH = (marginPct * image.width).toInt()
        val marginV = (marginPct * image.height).toInt()
        newWidth += 2 * marginH
        newHeight += 2 * marginV
        var x = boundingBox.left - marginH
        // Clamping the origin does not reduce the width, so the crop reaches further past the box
        // on the far side.
        if (x < 0) x = 0
        var y = boundingBox.top - marginV
        if (y < 0) y = 0
        if (x + newWidth >= image.width) {
            newWidth = image.width - x - 1
        }
        if (y + newHeight >= image.height) {
            newHeight = image.height - y - 1
        }

        return Bitmap.createBitmap(
            image, x, y,
            newWidth, newHeight
        )
    }

    /**
     * Crops exactly the RectF area, with coordinates truncated to Int and the origin clamped to 0.
     * The far edges are not clamped, so a box reaching past the bitmap makes Bitmap.createBitmap
     * throw, and a null image throws at the !! check.
     */
    fun cropBoundingBox(image: Bitmap?, boundingBox: RectF): Bitmap {
        var newWidth = boundingBox.width().toInt()
        if (newWidth <= 0) {
            newWidth = 1
        }
        var newHeight = boundingBox.height().toInt()
        if (newHeight <= 0) {
            newHeight = 1
        }
        var x = boundingBox.left.toInt()
        if (x < 0) x = 0
        var y = boundingBox.top.toInt()
        if (y < 0) y = 0

        return Bitmap.createBitmap(
            image!!, x, y,
            newWidth, newHeight
        )
    }


    /**
     * rect holds [left, top, right, bottom], and the width and height are the differences; for
     * example, [10, 20, 110, 70] crops 100 by 50 starting at (10, 20).
     */
    fun cropRectangle(image: Bitmap?, rect: IntArray): Bitmap {
        return Bitmap.createBitmap(
            image!!, rect[0], rect[1],
            rect[2] - rect[0], rect[3] - rect[1]
        )
    }

    companion object {
        /**
         * Builds an opaque gray copy pixel by pixel, using luma weights 0.299, 0.587 and 0.114;
         * for example, pure red 255 gives gray 76. Alpha is not carried over, because Color.rgb
         * yields full opacity.
         */
        fun toGrayscale(originalImage: Bitmap): Bitmap {
            // Obtener el ancho y la altura de la imagen original
            val width = originalImage.width
            val height = originalImage.height

            // Crear un nuevo Bitmap vacío con el mismo tamaño que la imagen original
            val grayscaleImage = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)

            // Iterar sobre cada píxel de la imagen original
            for (y in 0 until height) {
                for (x in 0 until width) {
                    // Obtener el valor de color del píxel en (x, y)
                    val pixelColor = originalImage.getPixel(x, y)

                    // Obtener los componentes RGB del píxel
                    val red = Color.red(pixelColor)
                    val green = Color.green(pixelColor)
                    val blue = Color.blue(pixelColor)

                    // Calcular el valor de intensidad de gris
                    val gray = (0.299 * red + 0.587 * green + 0.114 * blue).toInt()

                    // Crear un nuevo valor de color con los valores de gris
                    val grayscalePixel = Color.rgb(gray, gray, gray)

                    // Establecer el píxel en la nueva imagen
                    grayscaleImage.setPixel(x, y, grayscalePixel)
                }
            }
            return grayscaleImage
        }

        /**
         * Makes a gray copy by drawing the bitmap through a zero-saturation color matrix filter
         * onto a new ARGB_8888 bitmap of the same size; detect uses this conversion.
         */
        fun convertToGrayscale(bitmap: Bitmap): Bitmap {
            val width = bitmap.width
            val height = bitmap.height

            val grayscaleBitmap: Bitmap =
                Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)

            val canvas = Canvas(grayscaleBitmap)
            val paint = Paint()

            val colorMatrix = ColorMatrix()
            colorMatrix.setSaturation(0f) // Establece la saturación en 0 para convertir a escala de grises

            val colorMatrixColorFilter = ColorMatrixColorFilter(colorMatrix)
            paint.setColorFilter(colorMatrixColorFilter)

            canvas.drawBitmap(bitmap, 0f, 0f, paint)

            return grayscaleBitmap
        }
    }
}
