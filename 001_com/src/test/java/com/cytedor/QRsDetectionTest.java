/*
 * Draws a synthetic 640x480 scene and checks QRsDetection end to end, plus its crop and grayscale
 * helpers. scene, BOXES and assertDetections are also used by ModelInferenceTest through static
 * imports. BOXES must therefore keep matching what scene draws. Each code is 21 modules of 8 px,
 * for example 40 + 168 = 208. The circle at (560,100) with radius 40 spans 520 to 600 by 60 to
 * 140.
 */
package com.cytedor;

import static org.junit.Assert.*;

import android.graphics.*;
import java.util.List;
import java.util.Objects;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QRsDetectionTest {
  // Two QR-like codes and an orange blob; a thin line scores under confidenceThreshold.
  static final Rect[] BOXES = {new Rect(40, 40, 208, 208), new Rect(300, 280, 468, 448),
      new Rect(520, 60, 600, 140)};

  /**
   * With marks false the image is plain white, used to check that nothing is detected.
   */
  static Bitmap scene(boolean marks) {
    Bitmap image = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
    Canvas c = new Canvas(image);
    c.drawColor(Color.WHITE);
    Paint p = new Paint();
    if (marks) {
      code(c, p, 40, 40);
      code(c, p, 300, 280);
      p.setColor(Color.rgb(255, 128, 0));
      c.drawCircle(560, 100, 40, p);
      p.setColor(Color.BLACK);
      p.setStrokeWidth(2);
      c.drawLine(260, 40, 420, 200, p);
    }
    return image;
  }

  // 21x21 modules of 8 px: three finder squares (d is the ring), timing modules, a diagonal.
  private static void code(Canvas c, Paint p, int x, int y) {
    p.setColor(Color.BLACK);
    for (int col = 0; col < 21; col++) {
      for (int row = 0; row < 21; row++) {
        // col % 14 and row % 14 map the finders at 0 and 14 onto one pattern centred on module 3.
        // The col < 14 || row < 14 test leaves out the corner where a fourth would fall. d <= 3
        // but not 2 gives a solid 3x3 core and an outer ring with a white ring between. Row or
        // column 6 adds alternating modules where col + row is even, and the diagonal runs from
        // module 8 to 20.
        int d = Math.max(Math.abs(col % 14 - 3), Math.abs(row % 14 - 3));
        if ((col < 14 || row < 14) && d <= 3 && d != 2
            || (row == 6 || col == 6) && (col + row) % 2 == 0 || col == row && col > 7) {
          c.drawRect(x + col * 8, y + row * 8, x + col * 8 + 8, y + row * 8 + 8, p);
        }
      }
    }
  }

  /** Some detection carries labels[i] and lies within 4 px (edges summed) of BOXES[i]. */
  static void assertDetections(List<Detection> found, String... labels) {
    // The count must be exact, so an extra detection fails even when every expected box is
    // matched.
    assertEquals(BOXES.length, found.size());
    for (int i = 0; i < BOXES.length; i++) {
      boolean match = false;
      for (Detection d : found) {
        Rect b = d.boundingBox, e = BOXES[i];
        // A null expected label matches only an unlabelled detection. The 4 px limit is the sum
        // over four edges, so being off by 1 on every edge passes while being off by 5 on one edge
        // fails.
        match |= Objects.equals(labels[i], d.getLabel()) && Math.abs(b.left - e.left)
            + Math.abs(b.top - e.top) + Math.abs(b.right - e.right)
            + Math.abs(b.bottom - e.bottom) <= 4;
      }
      assertTrue(labels[i] + " " + BOXES[i], match);
    }
  }

  private static QRsDetection qrs() {
    return new QRsDetection(RuntimeEnvironment.getApplication().getAssets());
  }

  @Test
  public void detectBoxesEachCodeAndNothingOnBlank() {
    DetectionResults results = qrs().detect(scene(true));
    assertEquals(0, results.getStatus());
    assertDetections(results.getDetections(), "QR", "QR", "Blurred_QR");

    DetectionResults blank = qrs().detect(scene(false));
    assertEquals(0, blank.getStatus());
    // A blank image is status 0 with an empty list, not a failure status.
    assertTrue(blank.getDetections().isEmpty());
  }

  @Test
  public void cropsHaveDocumentedSizeAndOrigin() {
    Bitmap image = Bitmap.createBitmap(1000, 800, Bitmap.Config.ARGB_8888);
    // The single black pixel at (50,60) shows where a crop starts. For the first crop 5% of 1000
    // and of 800 is 50 and 40, so the box at 100,100 starts at 50,60 and is 300 by 180.
    image.setPixel(50, 60, Color.BLACK);
    QRsDetection q = qrs();
    // 5% adds 50 px per side across and 40 down.
    assertCrop(q.cropBoundingBox(image, new Rect(100, 100, 300, 200), 0.05f), 300, 180, true);
    // Clamped at 0 it shifts inward, keeping its size.
    assertCrop(q.cropBoundingBox(image, new Rect(20, 10, 120, 60), 0.05f), 200, 130, false);
    // Clipped at the far edge it stops a pixel short: x=900, width 200 gives 99.
    assertCrop(q.cropBoundingBox(image, new Rect(950, 740, 1050, 800), 0.05f), 99, 99, false);
    // An empty box counts as 1 px before the margins.
    assertCrop(q.cropBoundingBox(image, new Rect(500, 400, 500, 400), 0.05f), 101, 81, false);

    // This overload adds no margin and truncates. The origin 50.6, 60.9 becomes the marked pixel
    // 50,60, and the size 50.4 by 20.1 becomes 50 by 20.
    assertCrop(q.cropBoundingBox(image, new RectF(50.6f, 60.9f, 101f, 81f)), 50, 20, true);
    // The negative origin moves to 0,0 while the size stays 25 by 25, so the mark is not at the
    // origin.
    assertCrop(q.cropBoundingBox(image, new RectF(-5f, -5f, 20f, 20f)), 25, 25, false);
    // An empty box still gives a 1 by 1 bitmap.
    assertCrop(q.cropBoundingBox(image, new RectF(7f, 7f, 7f, 7f)), 1, 1, false);
    // A box running past the right edge, 990 + 20 > 1000, is not clipped here: the call throws.
    assertThrows(IllegalArgumentException.class,
        () -> q.cropBoundingBox(image, new RectF(990f, 0f, 1010f, 10f)));

    // The array is read as left, top, right, bottom, so 50..150 by 60..90 gives 100 by 30 with the
    // mark at its origin.
    assertCrop(q.cropRectangle(image, new int[] {50, 60, 150, 90}), 100, 30, true);
  }

  private static void assertCrop(Bitmap crop, int width, int height, boolean markAtOrigin) {
    assertEquals(width + "x" + height, crop.getWidth() + "x" + crop.getHeight());
    // A black origin pixel means the crop starts on the marked pixel at (50,60).
    assertEquals(markAtOrigin, crop.getPixel(0, 0) == Color.BLACK);
  }

  @Test
  public void grayscaleCopiesAreGrey() {
    Bitmap image = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
    image.setPixel(0, 0, Color.RED);
    // Pure red becomes 76 in every channel, which is 0.299 × 255 rounded down.
    assertEquals(Color.rgb(76, 76, 76), QRsDetection.Companion.toGrayscale(image).getPixel(0, 0));
    // The second converter is only required to give equal channels strictly between 0 and 255, not
    // a fixed value.
    int p = QRsDetection.Companion.convertToGrayscale(image).getPixel(0, 0);
    int r = Color.red(p);
    assertEquals(Color.rgb(r, r, r), p);
    assertTrue(r > 0 && r < 255);
  }
}
