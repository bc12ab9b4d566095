/*
 * Checks ModelInference and ModelInferencee against qrsDetection.tflite on the scene drawn by
 * QRsDetectionTest. It covers detection boxes and labels, the packed input buffer, non-max
 * suppression and the TensorFlow Lite interpreter factory. Every detection and suppression case
 * runs through both classes and needs equal results, so a change to one must be matched in the
 * other. The labelled runs expect both codes as QR and the orange blob as Blurred_QR, in the order
 * of BOXES.
 */
package com.cytedor;

import static com.cytedor.QRsDetectionTest.*;
import static org.junit.Assert.*;

import android.content.res.AssetManager;
import android.graphics.*;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.tensorflow.lite.InterpreterApi;
import org.tensorflow.lite.InterpreterFactory;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ModelInferenceTest {
  private static final String MODEL = "qrsDetection.tflite";
  private static final String[] LABELS = {"Blurred_QR", "QR"};
  private final AssetManager assets = RuntimeEnvironment.getApplication().getAssets();

  @Test
  public void runDetectionMapsBoxesAndLabels() throws Exception {
    Bitmap scene = scene(true);
    ModelInference model = new ModelInference(assets, MODEL, 320);
    // With the label array each detection is named; the expected names below depend on the order
    // of LABELS.
    DetectionResults labelled = model.runDetection(scene, LABELS);
    assertEquals(0, labelled.getStatus());
    assertDetections(labelled.getDetections(), "QR", "QR", "Blurred_QR");
    // With null labels the same three boxes come back unlabelled, which assertDetections checks by
    // Objects.equals against null.
    assertDetections(model.runDetection(scene, null).getDetections(), null, null, null);
    ModelInferencee twin = new ModelInferencee(assets, MODEL, 320);
    assertDetections(twin.runDetection(scene, LABELS).getDetections(), "QR", "QR", "Blurred_QR");
    assertDetections(twin.runDetection(scene, null).getDetections(), null, null, null);

    // A size of 319 instead of 320 does not throw: runDetection reports status 1 and an empty
    // detection list.
    DetectionResults failed = new ModelInference(assets, MODEL, 319).runDetection(scene, LABELS);
    assertEquals(1, failed.getStatus());
    assertTrue(failed.getDetections().isEmpty());
  }

  @Test
  public void normalizeTFPacksRgbFromByteZero() {
    Bitmap image = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
    image.eraseColor(Color.rgb(10, 20, 30));
    // A uniform colour keeps the value the same after scaling, so the first three bytes must be
    // exactly red, green, blue of the first pixel. The 640x480 image becomes 320 by 320 by 3 =
    // 307200 bytes with the buffer at position 0, ready to read.
    ByteBuffer input = ModelInference.normalizeTF(image, 320);
    assertEquals(0, input.position());
    assertEquals(320 * 320 * 3, input.limit());
    assertArrayEquals(new byte[] {10, 20, 30}, new byte[] {input.get(), input.get(), input.get()});
  }

  private static Detection det(int left, int top, int right, int bottom, float score) {
    // Every test detection has class 1 and no label, so only box and score decide suppression.
    return new Detection(new Rect(left, top, right, bottom), score, 1, null);
  }

  /**
   * Two copies are needed because nonMaxSuppression changes the list it is given; the result of
   * each class must be equal.
   */
  private static List<Detection> nms(Detection... detections) {
    ArrayList<Detection> list = new ArrayList<>(Arrays.asList(detections));
    ModelInference.nonMaxSuppression(list);
    ArrayList<Detection> twin = new ArrayList<>(Arrays.asList(detections));
    ModelInferencee.Companion.nonMaxSuppression(twin);
    assertEquals(list, twin);
    return list;
  }

  @Test
  public void nonMaxSuppressionDropsOverlapsAndInnerBoxes() {
    Detection best = det(0, 0, 100, 100, 0.9f);
    Detection apart = det(200, 0, 300, 100, 0.8f);
    Detection inner = det(220, 20, 240, 40, 0.7f); // IoU 0.04, centre in apart
    // The 0.5 box overlaps best with IoU 9000/11000, about 0.82, and is dropped; inner has IoU
    // only 0.04 with apart but goes because its centre is inside apart.
    assertEquals(List.of(best, apart), nms(det(10, 0, 110, 100, 0.5f), best, apart, inner));
    // far overlaps lower (IoU 0.25) and neither centre is in the other: lower goes.
    Detection far = det(300, 0, 400, 100, 0.8f);
    assertEquals(List.of(best, far), nms(best, far, det(360, 0, 460, 100, 0.7f)));
    // IoU 2/20 equals the threshold 0.1 and suppresses; neither centre is in the other.
    Detection a = det(0, 0, 11, 1, 0.9f);
    assertEquals(List.of(a), nms(a, det(9, 0, 20, 1, 0.8f)));
    // A single detection is kept as it is.
    assertEquals(List.of(a), nms(a));
    // A centre on the border counts as inside.
    assertTrue(ModelInference.isCenterInsideBox(new Rect(90, 0, 110, 100), best.boundingBox));
  }

  @Test
  public void interpreterFactoryCreatesRunnableInterpreters() throws Exception {
    byte[] bytes = assets.open(MODEL).readAllBytes();
    File file = File.createTempFile("model", ".tflite");
    Files.write(file.toPath(), bytes);
    // The model bytes are given to the factory both as a file and as a direct buffer flipped back
    // to position 0, so both loading paths must produce a working interpreter.
    ByteBuffer buffer = ByteBuffer.allocateDirect(bytes.length).put(bytes).flip();
    InterpreterFactory factory = new InterpreterFactory();
    Object[] input = {ModelInference.normalizeTF(scene(true), 320)};
    for (InterpreterApi interpreter : new InterpreterApi[] {
        factory.create(file, new InterpreterApi.Options()), factory.create(buffer, null)}) {
      float[] count = new float[1];
      // Outputs 0 and 3 take 25 values each, output 1 takes 25 boxes of 4, and output 2 receives
      // the count.
      interpreter.runForMultipleInputsOutputs(input, Map.of(0, new float[1][25],
          1, new float[1][25][4], 2, count, 3, new float[1][25]));
      // The interpreter reports 4 for the marked scene, while runDetection keeps three, so one is
      // dropped after the interpreter runs.
      assertEquals(4f, count[0], 0f);
    }
  }
}
