package com.cytedor;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.tensorflow.lite.Interpreter;
import org.tensorflow.lite.Tensor;

public class ModelInference {

    private final Interpreter interpreter;
    private final int resizeTo;

    public static float confidenceThreshold = 0.1f;

    public ModelInference(AssetManager assetManager, String modelName, int resizeTo) throws Exception {

        InputStream inputStream = assetManager.open(modelName);
        byte[] model = new byte[inputStream.available()];
        inputStream.read(model);
        inputStream.close();

        // Crear un ByteBuffer nativo
        ByteBuffer modelByteBuffer = ByteBuffer.allocateDirect(model.length);
        modelByteBuffer.order(ByteOrder.nativeOrder());
        modelByteBuffer.put(model);
        // The flip resets position to 0 and sets the limit to the model length. Without it the
        // position stays at the end and the interpreter sees an empty buffer.
        modelByteBuffer.flip();

        // Inicializar el intérprete TensorFlow Lite con el ByteBuffer
        this.interpreter = new Interpreter(modelByteBuffer);

        int inputTensorCount = this.interpreter.getInputTensorCount();
        int outputTensorCount = this.interpreter.getOutputTensorCount();

        for (int i = 0; i < inputTensorCount; i++) {
            Tensor inputTensor = this.interpreter.getInputTensor(i);
            int[] inputShape = inputTensor.shape();
            System.out.println("Forma de la entrada " + i + ": " + Arrays.toString(inputShape));
        }

        for (int i = 0; i < outputTensorCount; i++) {
            Tensor outputTensor = this.interpreter.getOutputTensor(i);
            int[] outputShape = outputTensor.shape();
            System.out.println("Forma de la salida " + i + ": " + Arrays.toString(outputShape));
        }

        this.resizeTo = resizeTo;
    }
    public DetectionResults runDetection(Bitmap image, String[] labels) {
        ByteBuffer ib = normalizeTF(image, this.resizeTo);

        // Status 1 with an empty list means preprocessing failed. normalizeTF returns null on any
        // exception, such as a resizeTo below 320.
        if(ib == null) return new DetectionResults(1, new ArrayList<>());

        Map<Integer, Object> outputs = new HashMap<>();

        // These arrays must match the model's output tensor shapes: 25 slots, with 4 box values
        // per slot. The map keys are output tensor indices 0 to 3.
        float[][] output1 = new float[1][25]; //scores
        float[][][] output2 = new float[1][25][4]; // boxes
        float[] output3 = new float[1]; // detections
        float[][] output4 = new float[1][25]; // classes

        outputs.put(0, output1);
        outputs.put(1, output2);
        outputs.put(2, output3);
        outputs.put(3, output4);

        Object[] inputs = new Object[]{ib};

        interpreter.runForMultipleInputsOutputs(inputs, outputs);

        // The detection count in output3 is not used. All 25 slots are scanned, and only the score
        // threshold picks them.
        List<Detection> detections = filterDetections(image, output1, output2, output4, labels);

        return new DetectionResults(0, detections);
    }

    private List<Detection> filterDetections(Bitmap image, float[][] scores, float[][][] boxes, float[][] classes, String[] labels) {
        ArrayList<Detection> detections = new ArrayList<>();
        for (int i = 0; i < scores[0].length; i++) {
            if (scores[0][i] > confidenceThreshold) {
                float[] box = boxes[0][i];

                int width = image.getWidth();  // Ancho de la imagen
                int height = image.getHeight();  // Alto de la imagen

                // Coordenadas del cuadro delimitador (bounding box) predicho
                int xMin = (int) (box[1] * width);
                int xMax = (int) (box[3] * width);
                int yMin = (int) (box[0] * height);
                int yMax = (int) (box[2] * height);

                // Asegúrate de que las coordenadas están dentro de los límites de la imagen
                if (xMin < 0) xMin = 1;  // Ajusta xMin si es negativo
                if (yMin < 0) yMin = 1;  // Ajusta yMin si es negativo
                if (xMax > width) xMax = width - 2;  // Ajusta xMax si excede el ancho
                if (yMax > height) yMax = height - 2;  // Ajusta yMax si excede el alto

                // Crear el rectángulo con coordenadas EXTERIORES
                Rect rect = new Rect(xMin, yMin, xMax, yMax);

                // The class id arrives as a float and is truncated. The label is null when no
                // labels are given or the id is past the end of the array.
                int labelIndex = (int) classes[0][i];
                String label = (labels != null && labelIndex < labels.length) ? labels[labelIndex] : null;

                detections.add(new Detection(rect, scores[0][i], labelIndex, label));
            }
        }

        nonMaxSuppression(detections);
        return detections;
    }



    /**
     * Both axes are scaled to resizeSize, ignoring aspect ratio. A fixed 320x320 window is then
     * read, so resizeSize must be at least 320.
     */
    public static ByteBuffer normalizeTF(Bitmap image, int resizeSize) {
        try {

            float wScalePct = (float)resizeSize / image.getWidth();
            float hScalePct = (float)resizeSize / image.getHeight();
            Matrix matrix = new Matrix();
            matrix.postScale(wScalePct, hScalePct);

            Bitmap resizedImage = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix, true);

            // Tamaño de entrada esperado por el modelo (320x320)
            int inputWidth = 320;
            int inputHeight = 320;

            // Crear un buffer con los tamaños de entrada del modelo
            int[] intValues = new int[inputWidth * inputHeight];

            // Obtener los píxeles de la imagen
            resizedImage.getPixels(intValues, 0, inputWidth, 0, 0, inputWidth, inputHeight);

            // Crear un buffer de entrada del tamaño adecuado
            ByteBuffer inputBuffer = ByteBuffer.allocateDirect(1 * inputHeight * inputWidth * 3);
            inputBuffer.order(ByteOrder.nativeOrder());

            // Rellenar el buffer con los píxeles de la imagen en formato RGB
            for (int i = 0; i < inputHeight; i++) {
                for (int j = 0; j < inputWidth; j++) {
                    int pixelValue = intValues[i * inputWidth + j];
                    inputBuffer.put((byte) ((pixelValue >> 16) & 0xFF));   // R
                    inputBuffer.put((byte) ((pixelValue >> 8) & 0xFF));    // G
                    inputBuffer.put((byte) (pixelValue & 0xFF));           // B
                }
            }

            // The puts left the position at the end. Rewinding lets the interpreter read from byte
            // 0.
            inputBuffer.rewind();
            return inputBuffer;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Edges are inclusive. centerX and centerY are integer midpoints, so a center on a border
     * counts as inside.
     */
    public static boolean isCenterInsideBox(Rect rect1, Rect rect2) {
        // Verifica si el centro de rect1 está dentro de los límites de rect2
        return rect2.left <= rect1.centerX() && rect1.centerX() <= rect2.right &&
                rect2.top <= rect1.centerY() && rect1.centerY() <= rect2.bottom;
    }


    /**
     * Works in place. It keeps the highest score, drops later boxes that overlap it at or above
     * the cutoff, and repeats. It then removes selected boxes whose center lies in another
     * selected box.
     */
    public static void nonMaxSuppression(ArrayList<Detection> detections) {
        if (detections.isEmpty()) {
            return;
        }

        // The IoU cutoff reuses confidenceThreshold, so changing that field changes both the score
        // filter and overlap suppression.
        float iouThreshold = confidenceThreshold;
        // Paso 1: Ordenar las detecciones por puntaje de confianza
        Integer[] sortedIndices = sortScores(detections);

        List<Integer> selectedIndices = new ArrayList<>();

        // A single detection has nothing to compare against and is kept as is.
        if(sortedIndices.length == 1){
            selectedIndices.add(sortedIndices[0]);
        } else {
            // Paso 2: Seleccionar iterativamente la detección con mayor puntaje
            while (sortedIndices.length > 1) {
                int highestScoringIndex = sortedIndices[0];
                selectedIndices.add(highestScoringIndex);

                // Paso 3: Calcular IoU entre la detección seleccionada y las restantes
                float[] iou = new float[sortedIndices.length - 1];
                for (int i = 1; i < sortedIndices.length; i++) {
                    int compareIndex = sortedIndices[i];
                    Rect highestScoringBox = detections.get(highestScoringIndex).boundingBox;
                    Rect compareBox = detections.get(compareIndex).boundingBox;
                    iou[i - 1] = calculateIoU(highestScoringBox, compareBox);
                }

                // Paso 4: Filtrar las cajas con un IoU menor al umbral
                List<Integer> remainingIndices = new ArrayList<>();
                for (int i = 1; i < sortedIndices.length; i++) {
                    int compareIndex = sortedIndices[i];
                    if (iou[i - 1] < iouThreshold) {
                        remainingIndices.add(compareIndex);
                    }
                }

                // The loop ends with one survivor at most; that last one is kept here.
                if (remainingIndices.size() == 1) {
                    selectedIndices.addAll(remainingIndices);
                }

                // Actualizar los índices restantes
                sortedIndices = remainingIndices.toArray(new Integer[0]);
            }
        }


        // Quitar de selectedIndices las detecciones cuyo centro está dentro de otra detección seleccionada
        for (int i = selectedIndices.size() - 1; i >= 0; i--) {
            int sourceIndex = selectedIndices.get(i);
            Rect sourceBox = detections.get(sourceIndex).boundingBox;

            // Verifica si el centro de sourceBox está dentro de targetBox
            for (int t = selectedIndices.size() - 1; t >= 0; t--) {
                // Asegurarte de que no comparas la misma posición
                if (i != t) {
                    int targetIndex = selectedIndices.get(t);
                    Rect targetBox = detections.get(targetIndex).boundingBox;

                    boolean centerInside = isCenterInsideBox(sourceBox, targetBox);
                    if (centerInside) {
                        // Si el centro de sourceBox está dentro de targetBox, lo eliminamos de selectedIndices
                        selectedIndices.remove(i);
                        break; // Salimos del bucle interno ya que hemos eliminado este índice
                    }
                }
            }
        }

        //Eliminamos todas las anotaciones que no esten en selectedIndices
        for (int i = detections.size() - 1; i >= 0; i--) {
            if(!selectedIndices.contains(i)){
                detections.remove(i);
            }
        }
    }

    private static boolean isCenterInsideBox(int centerX, int centerY, float left, float top, float right, float bottom) {
        return left <= centerX && centerX <= right &&
                top <= centerY && centerY <= bottom;
    }

    private static boolean hasCornerInsideBox(Rect sourceBox, Rect targetBox) {
        // Verifica si al menos una esquina de sourceBox está dentro de targetBox
        boolean topLeftInside = targetBox.left <= sourceBox.left && sourceBox.left <= targetBox.right &&
                targetBox.top <= sourceBox.top && sourceBox.top <= targetBox.bottom;

        boolean topRightInside = targetBox.left <= sourceBox.right && sourceBox.right <= targetBox.right &&
                targetBox.top <= sourceBox.top && sourceBox.top <= targetBox.bottom;

        boolean bottomLeftInside = targetBox.left <= sourceBox.left && sourceBox.left <= targetBox.right &&
                targetBox.top <= sourceBox.bottom && sourceBox.bottom <= targetBox.bottom;

        boolean bottomRightInside = targetBox.left <= sourceBox.right && sourceBox.right <= targetBox.right &&
                targetBox.top <= sourceBox.bottom && sourceBox.bottom <= targetBox.bottom;

        // Retorna true si al menos una esquina de sourceBox está dentro de targetBox
        return topLeftInside || topRightInside || bottomLeftInside || bottomRightInside;
    }

    /**
     * Example: (0,0,10,10) and (5,0,15,10) give an intersection of 50 and a union of 150, so the
     * IoU is 1/3. Two zero-area boxes give 0/0, which is NaN.
     */
    private static float calculateIoU(Rect box1, Rect box2) {
        float xA = Math.max(box1.left, box2.left);
        float yA = Math.max(box1.top, box2.top);
        float xB = Math.min(box1.right, box2.right);
        float yB = Math.min(box1.bottom, box2.bottom);

        float intersectionArea = Math.max(0, xB - xA) * Math.max(0, yB - yA);
        float boxAArea = (box1.right - box1.left) * (box1.bottom - box1.top);
        float boxBArea = (box2.right - box2.left) * (box2.bottom - box2.top);
        float unionArea = boxAArea + boxBArea - intersectionArea;

        return intersectionArea / unionArea;
    }




    /**
     * Returns list positions ordered by descending score. Object sort is stable, so tied scores
     * keep their list order.
     */
    private static Integer[] sortScores(ArrayList<Detection> array) {
        Integer[] indices = new Integer[array.size()];
        // Inicializar los índices
        for (int i = 0; i < array.size(); i++) {
            indices[i] = i;
        }

        // Ordenar de mayor a menor
        Arrays.sort(indices, (a, b) -> Float.compare(array.get(b).score, array.get(a).score));

        return indices;
    }

    public static class DetectionResult{
        public int status;
        public List<Detection> detections;
        public DetectionResult(int status, List<Detection> detections){
            this.status = status;
            this.detections = detections;
        }
    }
}
