// Stand-in for TensorFlow Lite's Interpreter (the real engine runs only on Android, and the model
// files are placeholders). It takes any model and plays an SSD detector: one input [1,320,320,3]
// of uint8 RGB and four outputs, 0 scores [1,25], 1 boxes [1,25,4] as [top, left, bottom, right]
// in 0..1, 2 count [1], 3 classes [1,25], all computed from the input's pixels. Pixels that differ
// from the top-left pixel are grouped on an 8-pixel grid into regions, one detection each.
package org.tensorflow.lite;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Map;

public class Interpreter implements InterpreterApi {
  private static final int SIZE = 320;
  private static final int CELL = 8;
  private static final int MAX_DETECTIONS = 25;
  private static final int FOREGROUND_DIFFERENCE = 48;
  private static final int[][] SHAPES = {{1, MAX_DETECTIONS}, {1, MAX_DETECTIONS, 4}, {1}, {1, MAX_DETECTIONS}};

  /**
   * The model buffer is ignored here, while TensorFlow Lite's constructor loads it and throws
   * IllegalArgumentException for an invalid model.
   */
  public Interpreter(ByteBuffer model) {}

  public Interpreter(File modelFile) {
    try {
      // The bytes are read and discarded, so only an unreadable file fails; TensorFlow Lite parses
      // the model.
      Files.readAllBytes(modelFile.toPath());
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  @Override
  public int getInputTensorCount() {
    return 1;
  }

  @Override
  public int getOutputTensorCount() {
    return SHAPES.length;
  }

  @Override
  public Tensor getInputTensor(int index) {
    // Every index gets this shape here; TensorFlow Lite throws IllegalArgumentException for an
    // index outside the model's inputs.
    return () -> new int[] {1, SIZE, SIZE, 3};
  }

  @Override
  public Tensor getOutputTensor(int index) {
    return () -> SHAPES[index].clone();
  }

  @Override
  public void runForMultipleInputsOutputs(Object[] inputs, Map<Integer, Object> outputs) {
    // No model runs here, and null or empty inputs are not rejected with IllegalArgumentException
    // as TensorFlow Lite does.
    ByteBuffer input = ((ByteBuffer) inputs[0]).duplicate();
    input.rewind();
    int[] rgb = new int[SIZE * SIZE * 3];
    for (int i = 0; i < rgb.length; i++) rgb[i] = input.get() & 0xFF;

    int cells = SIZE / CELL;
    boolean[] foreground = new boolean[SIZE * SIZE];
    boolean[] cellOn = new boolean[cells * cells];
    for (int p = 0; p < SIZE * SIZE; p++) {
      int difference = Math.abs(rgb[3 * p] - rgb[0]) + Math.abs(rgb[3 * p + 1] - rgb[1])
          + Math.abs(rgb[3 * p + 2] - rgb[2]);
      if (difference > FOREGROUND_DIFFERENCE) {
        foreground[p] = true;
        cellOn[(p / SIZE / CELL) * cells + (p % SIZE) / CELL] = true;
      }
    }

    // Cells that touch, side or corner, belong to one region.
    int[] region = new int[cells * cells];
    Arrays.fill(region, -1);
    int regions = 0;
    for (int start = 0; start < region.length; start++) {
      if (!cellOn[start] || region[start] >= 0) continue;
      ArrayDeque<Integer> queue = new ArrayDeque<>();
      region[start] = regions;
      queue.add(start);
      while (!queue.isEmpty()) {
        int cell = queue.poll();
        int cx = cell % cells, cy = cell / cells;
        for (int ny = cy - 1; ny <= cy + 1; ny++) {
          for (int nx = cx - 1; nx <= cx + 1; nx++) {
            int next = ny * cells + nx;
            if (nx >= 0 && ny >= 0 && nx < cells && ny < cells && cellOn[next] && region[next] < 0) {
              region[next] = regions;
              queue.add(next);
            }
          }
        }
      }
      regions++;
    }

    float[][] scores = (float[][]) outputs.get(0);
    float[][][] boxes = (float[][][]) outputs.get(1);
    float[] count = (float[]) outputs.get(2);
    float[][] classes = (float[][]) outputs.get(3);
    count[0] = regions;
    // One pass over the pixels gathers each reported region's extent, size and sharp pixels.
    int reported = Math.min(regions, MAX_DETECTIONS);
    int[] minX = new int[reported], minY = new int[reported], maxX = new int[reported], maxY = new int[reported];
    int[] pixels = new int[reported], sharp = new int[reported];
    Arrays.fill(minX, SIZE);
    Arrays.fill(minY, SIZE);
    Arrays.fill(maxX, -1);
    Arrays.fill(maxY, -1);
    for (int p = 0; p < SIZE * SIZE; p++) {
      int x = p % SIZE, y = p / SIZE;
      int r = foreground[p] ? region[(y / CELL) * cells + x / CELL] : -1;
      if (r < 0 || r >= reported) continue;
      minX[r] = Math.min(minX[r], x);
      minY[r] = Math.min(minY[r], y);
      maxX[r] = Math.max(maxX[r], x);
      maxY[r] = Math.max(maxY[r], y);
      pixels[r]++;
      int low = Math.min(rgb[3 * p], Math.min(rgb[3 * p + 1], rgb[3 * p + 2]));
      int high = Math.max(rgb[3 * p], Math.max(rgb[3 * p + 1], rgb[3 * p + 2]));
      if (high < 64 || low > 191) sharp[r]++;
    }
    for (int r = 0; r < reported; r++) {
      boxes[0][r] = new float[] {(float) minY[r] / SIZE, (float) minX[r] / SIZE, (float) (maxY[r] + 1) / SIZE,
          (float) (maxX[r] + 1) / SIZE};
      scores[0][r] = (float) pixels[r] / ((maxX[r] - minX[r] + 1) * (maxY[r] - minY[r] + 1));
      classes[0][r] = sharp[r] * 2 > pixels[r] ? 1 : 0;
    }
  }
}
