/*
 * Runs a TensorFlow Lite object-detection model over a bitmap and turns its raw outputs into
 * pixel-space Detection objects. The constructor loads the model asset into a direct buffer and
 * builds the Interpreter once. runDetection preprocesses with normalizeTF, runs inference into
 * four fixed-size output arrays, and passes scores, boxes and classes to filterDetections. That
 * method thresholds and scales the boxes, then calls nonMaxSuppression, which prunes the list in
 * place. The companion's confidenceThreshold is shared by every instance and serves both as the
 * score cut-off and as the IoU cut-off in suppression.
 */
package com.cytedor

import android.content.res.AssetManager
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import org.tensorflow.lite.Interpreter
import org.tensorflow.lite.Tensor
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Arrays
import kotlin.math.max
import kotlin.math.min

class ModelInferencee(assetManager: AssetManager, modelName: String, resizeTo: Int) {

    private val interpreter: Interpreter
    /**
     * Side length of the square the input bitmap is scaled to before its pixels are read.
     */
    private val resizeTo: Int

    init {
        val inputStream: InputStream = assetManager.open(modelName)
        // Reads the whole asset by sizing the array from available() and filling it with one read
        // call.
        val modelBytes = ByteArray(inputStream.available())
        inputStream.read(modelBytes)
        inputStream.close()
        // The Interpreter takes the model from a direct buffer. flip sets position 0 and the limit
        // to the byte count, so the full model is visible to it.
        val modelByteBuffer: ByteBuffer = ByteBuffer.allocateDirect(modelBytes.size)
        modelByteBuffer.order(ByteOrder.nativeOrder())
        modelByteBuffer.put(modelBytes)
        modelByteBuffer.flip()
        interpreter = Interpreter(modelByteBuffer)
        // Logs each input and output tensor shape to standard output; the shapes are kept only in
        // locals.
        val numInputs: Int = interpreter.getInputTensorCount()
        val numOutputs: Int = interpreter.getOutputTensorCount()
        for (i in 0 until numInputs) {
            val inputTensor: Tensor = interpreter.getInputTensor(i)
            val inputShape: IntArray = inputTensor.shape()
            println("Forma de la entrada " + i + ": " + Arrays.toString(inputShape))
        }
        for (i in 0 until numOutputs) {
            val outputTensor: Tensor = interpreter.getOutputTensor(i)
            val outputShape: IntArray = outputTensor.shape()
            println("Forma de la salida " + i + ": " + Arrays.toString(outputShape))
        }
        this.resizeTo = resizeTo
    }

    /**
     * Returns status 1 with an empty list when preprocessing yields null, otherwise status 0 with
     * the filtered list. With null labels every Detection carries a null label.
     */
    fun runDetection(image: Bitmap, labels: Array<String>?): DetectionResults {
        val ib: ByteBuffer = normalizeTF(image, resizeTo)
            ?: return DetectionResults(1, ArrayList())
        // Buffers are keyed by output tensor index, sized for 25 candidates, and their shapes must
        // match the model's outputs. Index 0 receives scores, index 1 receives boxes as four
        // fractions [top, left, bottom, right], index 3 receives class numbers as floats, and
        // index 2 receives a single float.
        val outputs: MutableMap<Int?, Any?> = HashMap()
        val output1 = Array(1) { FloatArray(25) }
        val output2 = Array(1) { Array(25) { FloatArray(4) } }
        val output3 = FloatArray(1)
        val output4 = Array(1) { FloatArray(25) }
        outputs[0] = output1
        outputs[1] = output2
        outputs[2] = output3
        outputs[3] = output4
        val inputs = arrayOf<Any>(ib)
        interpreter.runForMultipleInputsOutputs(inputs, outputs)
        // Boxes are scaled against the bitmap passed in, not the resized input, so results are in
        // the caller's pixel coordinates.
        val detections = filterDetections(image, output1, output2, output4, labels)
        return DetectionResults(0, detections)
    }

    /**
     * Walks all score slots and keeps only those strictly above confidenceThreshold. Each kept box
     * is turned from fractions into a clamped pixel Rect and given a label, and the list is then
     * pruned with nonMaxSuppression.
     */
    private fun filterDetections(
        image: Bitmap, scores: Array<FloatArray>, boxes: Array<Array<FloatArray>>,
        classes: Array<FloatArray>, labels: Array<String>?
    ): List<Detection> {
        val detections = ArrayList<Detection>()
        for (i in scores[0].indices) {
            if (scores[0][i] > confidenceThreshold) {
                val box = boxes[0][i]
                val width = image.width
                val height = image.height
                // The model's box order is [top, left, bottom, right]; for example, on a 640-wide
                // image box[1] = 0.25 gives left = 160.
                val left = (box[1] * width).toInt()
                val right = (box[3] * width).toInt()
                val top = (box[0] * height).toInt()
                val bottom = (box[2] * height).toInt()
                // Edges outside the bitmap are clamped: a negative left or top becomes 1, and a
                // right or bottom past the size becomes size - 2. For example, with width 640,
                // box[3] = 1.02 gives right 652, which is clamped to 638.
                val adjustedLeft = if (left < 0) 1 else left
                val adjustedTop = if (top < 0) 1 else top
                val adjustedRight = if (right > width) width - 2 else right
                val adjustedBottom = if (bottom > height) height - 2 else bottom
                val adjustedBox = Rect(adjustedLeft, adjustedTop, adjustedRight, adjustedBottom)
                // The class arrives as a float and is truncated to an index. An index past the end
                // of labels, or a null labels array, yields a null label.
                val labelIndex = classes[0][i].toInt()
                val label =
                    if (labels != null && labelIndex < labels.size) labels[labelIndex] else null
                detections.add(Detection(adjustedBox, scores[0][i], labelIndex, label))
            }
        }
        nonMaxSuppression(detections)
        return detections
    }

    companion object {
        /**
         * Mutable and shared by all instances; nonMaxSuppression also reuses it as its IoU
         * cut-off, so changing it affects both filters.
         */
        var confidenceThreshold: Float = 0.1f
        /**
         * Scales the bitmap to resizeSize on each side, then packs a fixed 320 by 320 window into
         * 307,200 bytes: one byte per channel in R, G, B order, with alpha dropped. Any exception,
         * for instance getPixels throwing when the scaled bitmap is smaller than 320, is printed
         * and turns into a null return.
         */
        fun normalizeTF(image: Bitmap, resizeSize: Int): ByteBuffer? {
            try {
                // Separate x and y factors force a square result whatever the aspect ratio; for
                // example, 640x480 scaled to 320 gives factors 0.5 and about 0.667.
                val wScalePct = resizeSize / image.width.toFloat()
                val hScalePct = resizeSize / image.height.toFloat()
                val matrix = Matrix()
                matrix.postScale(wScalePct, hScalePct)
                val resizedImage =
                    Bitmap.createBitmap(image, 0, 0, image.width, image.height, matrix, true)
                val inputSize = 320
                val intValues = IntArray(inputSize * inputSize)
                resizedImage.getPixels(
                    intValues,
                    0,
                    inputSize,
                    0,
                    0,
                    inputSize,
                    inputSize
                )
                val inputBuffer: ByteBuffer =
                    ByteBuffer.allocateDirect(1 * inputSize * inputSize * 3)
                inputBuffer.order(ByteOrder.nativeOrder())
                for (i in 0 until inputSize) {
                    for (j in 0 until inputSize) {
                        // Pixels are packed ARGB ints; for example, 0xFF336699 writes the bytes
                        // 0x33, 0x66 and 0x99.
                        val pixelValue = intValues[i * inputSize + j]
                        inputBuffer.put((pixelValue shr 16 and 0xFF).toByte()) // R
                        inputBuffer.put((pixelValue shr 8 and 0xFF).toByte()) // G
                        inputBuffer.put((pixelValue and 0xFF).toByte()) // B
                    }
                }
                // Rewind so the interpreter reads from the first byte.
                inputBuffer.rewind()
                return inputBuffer
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return null
        }

        /**
         * Tests whether box1's integer centre lies within box2, edges included; nonMaxSuppression
         * uses it to drop nested boxes.
         */
        fun isCenterInsideBox(box1: Rect, box2: Rect): Boolean {
            return box2.left <= box1.centerX() && box1.centerX() <= box2.right && box2.top <= box1.centerY() && box1.centerY() <= box2.bottom
        }

        /**
         * Prunes detections in place. Greedy IoU suppression picks survivors in score order, then
         * any survivor whose centre lies inside another survivor is removed, and finally every
         * detection not among the survivors is deleted.
         */
        fun nonMaxSuppression(detections: ArrayList<Detection>) {
            if (detections.isEmpty()) return
            // With the default 0.1, a box overlapping the current best by IoU 0.1 or more is
            // suppressed.
            val iouThreshold = confidenceThreshold

            // Paso 1: Ordenar las cajas delimitadoras según su puntuación de confianza de forma descendente
            var order: Array<Int> = sortScores(detections)

            // Paso 2: Crear una lista para almacenar los índices de las cajas delimitadoras seleccionadas
            val keep = ArrayList<Int>()

            if (order.size == 1) {
                keep.add(order[0])
            } else {
                // The loop stops once one or no candidate remains; a last single survivor is added
                // to keep by addAll.
                while (order.size > 1) {
                    val i: Int = order[0] // El índice con la puntuación de confianza más alta actual
                    keep.add(i) // Agregar el índice a la lista de índices seleccionados

                    // Paso 3: Calcular la intersección sobre la unión (IoU) de la caja seleccionada con el resto
                    val iou = FloatArray(order.size - 1)
                    for (j in 1 until order.size) {
                        val currentIndex: Int = order[j]
                        // Indices in order and keep refer to positions in detections, which stays
                        // unmodified until step 7, so they remain valid throughout.
                        val currentBox: Rect = detections[i].boundingBox
                        val otherBox: Rect = detections[currentIndex].boundingBox

                        // Calcula la intersección sobre la unión (IoU) entre las dos cajas
                        iou[j - 1] = calculateIoU(currentBox, otherBox)
                    }

                    // Paso 4: Encontrar los índices de las cajas que no se superponen
                    val indicesToKeep = ArrayList<Int>()
                    for (j in 1 until order.size) {
                        val currentIndex: Int = order[j]
                        if (iou[j - 1] < iouThreshold) {
                            indicesToKeep.add(currentIndex)
                        }
                    }

                    if (indicesToKeep.size == 1) {
                        keep.addAll(indicesToKeep)
                    }

                    // Paso 5: Mantener solo los índices de las cajas que no se superponen
                    order = indicesToKeep.toTypedArray()
                }
            }

            // Paso 6: Eliminar las cajas cuyo centro está dentro de otra caja seleccionada

            for (i in keep.size - 1 downTo 0) {
                // Walking keep from the end means removeAt(i) only shifts entries already visited.
                // Example: with keep = [A, B] and B's centre inside A, B is removed at i = 1; at i
                // = 0 only A remains, so A stays.
                val currentIndex = keep[i]

                val currentBox: Rect = detections[currentIndex].boundingBox

                for (j in keep.size - 1 downTo 0) {
                    if (i == j) continue

                    val otherIndex = keep[j]
                    val otherBox: Rect = detections[otherIndex].boundingBox

                    // Verificar si el centro de currentBox está dentro de otherBox
                    if (isCenterInsideBox(currentBox, otherBox)) {
                        keep.removeAt(i)
                        // Once the current box is removed, index i no longer refers to it, so the
                        // comparisons stop.
                        break
                    }
                }
            }
            // Paso 7: Eliminar las cajas delimitadoras que no se seleccionaron como la mejor coincidencia
            for (i in detections.indices.reversed()) {
                // Deleting from the highest index down leaves the lower indices that keep refers
                // to unchanged while the list shrinks.
                if (!keep.contains(i)) {
                    detections.removeAt(i)
                }
            }
        }


        /**
         * Point-in-rectangle test with inclusive edges, for an integer point against float bounds.
         */
        private fun isCenterInsideBox(
            centerX: Int, centerY: Int,
            boxLeft: Float, boxTop: Float, boxRight: Float, boxBottom: Float
        ): Boolean {
            return boxLeft <= centerX && centerX <= boxRight && boxTop <= centerY && centerY <= boxBottom
        }

        private fun hasCornerInsideBox(box1: Rect, box2: Rect): Boolean {
            // Verifica si alguna de las esquinas de box1 está dentro de box2
            return ((box2.left <= box1.left && box1.left <= box2.right
                    && box2.top <= box1.top && box1.top <= box2.bottom)
                    || (box2.left <= box1.right && box1.right <= box2.right
                    && box2.top <= box1.top && box1.top <= box2.bottom)
                    || (box2.left <= box1.left && box1.left <= box2.right
                    && box2.top <= box1.bottom && box1.bottom <= box2.bottom)
                    || (box2.left <= box1.right && box1.right <= box2.right
                    && box2.top <= box1.bottom && box1.bottom <= box2.bottom))
        }

        /**
         * Intersection over union in pixels; the max(0f, ...) guards make boxes that do not
         * overlap give 0. Example: (0,0,10,10) and (5,0,15,10) share 5 by 10 = 50, the union is
         * 100 + 100 - 50 = 150, and the IoU is about 0.33.
         */
        private fun calculateIoU(box1: Rect, box2: Rect): Float {
            val x1 = max(box1.left, box2.left).toFloat()
            val y1 = max(box1.top, box2.top).toFloat()
            val x2 = min(box1.right, box2.right).toFloat()
            val y2 = min(box1.bottom, box2.bottom).toFloat()

            val intersectionArea = max(0f, x2 - x1) * max(0f, y2 - y1)
            val unionArea =
                (box1.right - box1.left) * (box1.bottom - box1.top) +
                        (box2.right - box2.left) * (box2.bottom - box2.top) - intersectionArea

            return intersectionArea / unionArea
        }


        /**
         * Returns detection indices ordered by descending score, by comparing j's score to i's.
         * The list itself is not reordered, and equal scores keep their original relative order
         * because the object sort is stable.
         */
        private fun sortScores(array: ArrayList<Detection>): Array<Int> {
            val indices: Array<Int> = Array(array.size) { 0 }
            for (i in array.indices) {
                indices[i] = i
            }
            indices.sortWith(Comparator<Int> { i, j ->
                array[j].score
                    .compareTo(array[i].score)
            })
            return indices
        }

    }
}
