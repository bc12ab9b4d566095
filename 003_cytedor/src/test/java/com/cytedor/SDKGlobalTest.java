/*
 * Exercises SDKGlobal's companion under Robolectric with native graphics, so bitmaps, canvases and
 * dialogs hold real pixels and views. reset clears the companion's shared activity, dialog,
 * progress bar and handler before each test, because those fields outlive a single test. The main
 * looper is driven by hand through idle, so timed progress steps and work posted to the UI thread
 * run only when a test moves the clock forward. Tests cover face detection and framing, the
 * processing and progress dialogs, and the JSON, folder, drawable and activity helpers.
 */
package com.cytedor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.Base64;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.cytedor.DetectedFace.FacePosition;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SDKGlobalTest {
  /**
   * Short alias for the Kotlin companion, through which Java reaches SDKGlobal's members.
   */
  private static final SDKGlobal.Companion G = SDKGlobal.Companion;
  private static final int SKIN = 0xFFE0AC69;
  private Activity activity;

  @Before
  public void reset() {
    G.setCurrentActivity(null);
    G.setProcessingDialog(null);
    G.setProgressBar(null);
    G.setAppHandler(null);
    activity = Robolectric.buildActivity(Activity.class).setup().get();
  }

  private static void idle(long millis) {
    // Advances the paused main looper's clock and runs every task due in that window; idle(0) runs
    // only the tasks due now.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }

  /** Presses and releases back; true when the dialog is still showing. */
  private static boolean survivesBack(Dialog dialog) {
    // Both the press and the release are sent, so the dialog sees a full back gesture whichever
    // event it reacts to.
    dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    idle(0);
    return dialog.isShowing();
  }

  private static Bitmap noise(int size) {
    int[] colors = new int[size * size];
    // Gives each pixel an opaque colour that varies from pixel to pixel, so any pixelation shows
    // up in sameAs.
    for (int i = 0; i < colors.length; i++) colors[i] = 0xFF000000 | (i * 7919);
    return Bitmap.createBitmap(colors, size, size, Bitmap.Config.ARGB_8888);
  }

  // Face detection
  @Test
  public void detectsTwoFacesAndCropsTheBest() {
    // A white 640x320 image with a skin-coloured oval at the lower left and a square at the upper
    // right.
    Bitmap img = Bitmap.createBitmap(640, 320, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(img);
    canvas.drawColor(Color.WHITE);
    Paint skin = new Paint();
    skin.setColor(SKIN);
    canvas.drawOval(40, 210, 160, 310, skin);
    canvas.drawRect(500, 10, 620, 110, skin);
    List<Face> faces = G.detectFaces(activity, img, 0.2f, 0.2f);
    assertEquals(2, faces.size());
    // The faces are told apart by the side they lie on, because the order of the result list is
    // not asserted.
    Face oval = faces.get(0).getBoundingBox().left < 320 ? faces.get(0) : faces.get(1);
    Face rect = faces.get(0) == oval ? faces.get(1) : faces.get(0);
    // Widened by 20% of the width each side and 20% of the height above and below, clipped.
    assertEquals(new RectF(16, 190, 184, 320), oval.getBoundingBox());
    // The oval spans 40..160 by 210..310, so 24 px and 20 px widen it to 16..184 by 190..330,
    // clipped to 320. The square spans 500..620 by 10..110 and becomes 476..644 by -10..130,
    // clipped to 640 and 0.
    assertEquals(new RectF(476, 0, 640, 130), rect.getBoundingBox());
    assertTrue(oval.getScore() < 0.85f && rect.getScore() > 0.95f);
    // The square scores higher, so filterBestFace picks it over the earlier oval.
    assertSame(rect, G.filterBestFace(faces));

    Bitmap crop = G.detectAndCropBestFace(activity, img, 0.2f, 0f);
    // A vertical margin of 0 leaves the square's box at 476..640 by 10..110, which is 164 by 100.
    assertEquals(164, crop.getWidth());
    assertEquals(100, crop.getHeight());
    // Crop pixel (23, 50) is image x 499, just left of the square, and (24, 0) is its top-left
    // corner at (500, 10).
    assertEquals(Color.WHITE, crop.getPixel(23, 50));
    assertEquals(SKIN, crop.getPixel(24, 0));
    // A blank image yields no face, so the crop is null.
    assertNull(G.detectAndCropBestFace(activity, Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888), 0.2f, 0f));
  }

  @Test
  public void bestFaceIsTheFirstHighest() {
    Face low = new Face(new RectF(), 0.5f), high = new Face(new RectF(), 0.9f), tie = new Face(new RectF(), 0.9f);
    // On a tie the earlier of the highest scores wins, and an empty list gives null.
    assertSame(high, G.filterBestFace(new ArrayList<>(Arrays.asList(low, high, tie))));
    assertNull(G.filterBestFace(new ArrayList<>()));
  }

  private static FacePosition position(float left, float top, float width, boolean ignoreCentering) {
    Bitmap img = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
    // Every face is 50 tall, so a top of 25 puts its centre on the image's middle row.
    Face face = new Face(new RectF(left, top, left + width, top + 50), 1f);
    return new DetectedFace(img, face, 0f).checkFacePosition(ignoreCentering);
  }

  @Test
  public void facePositionFollowsSizeAndCentre() {
    // Image 200x100, centre (100, 50): width must lie in 60..160, centre within 30 px across, 15 down.
    assertEquals(FacePosition.NO_FACE, new DetectedFace(noise(10), null, 0f).checkFacePosition(false));
    assertEquals(FacePosition.TOO_FAR, position(71, 25, 58, false));
    assertEquals(FacePosition.OK, position(69, 25, 62, false));
    assertEquals(FacePosition.OK, position(21, 25, 158, false));
    assertEquals(FacePosition.TOO_CLOSE, position(19, 25, 162, false));
    assertEquals(FacePosition.OK, position(79, 25, 100, false)); // 29 px left
    assertEquals(FacePosition.NOT_CENTERED, position(19, 25, 100, false)); // 31 px left
    // A top of 41 puts the centre at y 66, which is 16 px down and past the 15 px limit.
    assertEquals(FacePosition.NOT_CENTERED, position(50, 41, 100, false)); // 16 px down
    assertEquals(FacePosition.OK, position(19, 25, 100, true));
  }

  // Processing dialog
  @Test
  public void processingDialogShowsMessageAndHoldsBack() {
    G.showProcessing(activity, "Procesando <b>foto</b>", true, false, Integer.MIN_VALUE, Typeface.MONOSPACE);
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    TextView text = dialog.findViewById(R.id.txtProcessingQR);
    // The markup is parsed: the tags vanish from the 15-character text, and the bold part keeps
    // one StyleSpan.
    assertEquals("Procesando foto", text.getText().toString());
    assertEquals(1, ((Spanned) text.getText()).getSpans(0, 15, StyleSpan.class).length);
    assertSame(Typeface.MONOSPACE, text.getTypeface());
    assertTrue(survivesBack(dialog));
    // Calling it again with false as the second argument dismisses the dialog it showed.
    G.showProcessing(activity, null, false, false, Integer.MIN_VALUE, null);
    assertFalse(dialog.isShowing());
  }

  @Test
  public void processingDialogReplacesAndAllowsBack() throws Exception {
    G.showProcessing(activity, "a", true, false, Integer.MIN_VALUE, null);
    Dialog first = ShadowDialog.getLatestDialog();
    // A key other than back is not consumed by the dialog.
    assertFalse(first.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
    // From another thread the work moves to the UI thread; the earlier dialog goes.
    Thread worker = new Thread(() -> G.showProcessing(activity, "b", true, true, Integer.MIN_VALUE, null));
    worker.start();
    worker.join();
    // The worker's call is posted to the main looper, so it only takes effect once the looper
    // idles.
    idle(0);
    Dialog second = ShadowDialog.getLatestDialog();
    assertNotSame(first, second);
    assertFalse(first.isShowing());
    // True as the fourth argument lets back close the dialog.
    assertFalse(survivesBack(second));
  }

  // Progress dialog
  @Test
  public void progressClimbsToTheLimitAndEnds() {
    // runProgress takes no activity, so the activity that changeActivity registers is the one
    // used.
    G.changeActivity(activity, false);
    G.setProgressConfiguration(200, 201, 99, 3, 4); // steps of 3 every 200 ms up to 99
    Bitmap image = noise(200);
    G.runProgress(image, "Cargando", Color.BLUE);
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    ProgressBar bar = dialog.findViewById(R.id.progSimScore);
    ImageView view = dialog.findViewById(R.id.input_image);
    assertSame(image, ((BitmapDrawable) view.getDrawable()).getBitmap());
    assertEquals("Cargando", ((TextView) dialog.findViewById(R.id.txtProcessingQR)).getText().toString());
    // The first step shows at once; the next arrives 200 ms later, so it is absent at 150 ms and
    // present at 250 ms.
    assertEquals(3, bar.getProgress());
    idle(150);
    assertEquals(3, bar.getProgress());
    idle(100);
    assertEquals(6, bar.getProgress());
    idle(20_000);
    // Steps go 3, 6, ..., 96, and the step to 99 reaches the limit.
    assertEquals(96, bar.getProgress()); // 99 reaches the limit and is not shown
    Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
    assertEquals(200, shown.getWidth());
    // Same size but different pixels: the shown image is altered as progress runs.
    assertFalse(shown.sameAs(image));
    assertTrue(survivesBack(dialog));
    G.endProgress();
    // endProgress sets the bar to 100 right away.
    assertEquals(100, bar.getProgress());
  }

  @Test
  public void progressEndsEarlyRebuildsAndStopsOnBadSteps() {
    G.changeActivity(activity, false);
    G.setProgressConfiguration(100, 101, 99, 3, 4);
    G.runProgress(noise(100), "a", Color.BLUE);
    Dialog first = ShadowDialog.getLatestDialog();
    G.endProgress();
    idle(1_000); // the pending step passes 100 and is not shown
    assertEquals(100, ((ProgressBar) first.findViewById(R.id.progSimScore)).getProgress());

    // Dismissing through showProcessingHFR makes the next runProgress build a new dialog rather
    // than reuse the first.
    G.showProcessingHFR(activity, "", false, false, 0, null, 0);
    assertFalse(first.isShowing());
    Bitmap image = noise(100);
    G.runProgress(image, "b", Color.BLUE);
    Dialog second = ShadowDialog.getLatestDialog();
    assertNotSame(first, second);
    assertTrue(second.isShowing());
    assertSame(image, ((BitmapDrawable) ((ImageView) second.findViewById(R.id.input_image)).getDrawable()).getBitmap());
    G.showProcessingHFR(activity, "b", true, false, 1, null, 0); // a step of 1 pixelates nothing
    assertEquals(1, ((ProgressBar) second.findViewById(R.id.progSimScore)).getProgress());

    G.showProcessingHFR(activity, "", false, false, 0, null, 0);
    // With the last two arguments equal, runProgress shows nothing and leaves no processing
    // dialog.
    G.setProgressConfiguration(100, 101, 99, 3, 3);
    G.runProgress(image, "c", Color.BLUE);
    assertNull(G.getProcessingDialog());
  }

  // Helpers
  @Test
  public void helpersConvertAndSwitchActivities() throws Exception {
    // PNG is lossless, so the six colours come back unchanged and sameAs holds after the Base64
    // round trip.
    Bitmap img = Bitmap.createBitmap(new int[] {Color.RED, Color.GREEN, Color.BLUE, Color.WHITE, Color.BLACK, Color.YELLOW}, 3, 2, Bitmap.Config.ARGB_8888);
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    img.compress(Bitmap.CompressFormat.PNG, 100, png);
    String b64 = Base64.encodeToString(png.toByteArray(), Base64.DEFAULT);
    assertTrue(img.sameAs(G.extractBitmapJSON(new JSONObject().put("status", 0).put("enhancedImage", b64))));

    // The relative path is created as nested folders under getFilesDir, and its path is returned.
    String path = G.getAppRootFolder(activity, "fotos/caras");
    assertEquals(new File(activity.getFilesDir(), "fotos/caras").getPath(), path);
    assertTrue(new File(path).isDirectory());

    G.changeActivity(activity, false);
    assertTrue(img.sameAs(G.drawableToBitmap(G.bitmapToDrawable(img))));
    Activity next = Robolectric.buildActivity(Activity.class).setup().get();
    // True finishes the previously current activity before the new one takes its place.
    G.changeActivity(next, true);
    assertTrue(activity.isFinishing());
    assertSame(next, G.getCurrentActivity());
  }

  @Test
  public void helpersHandleFailuresAndRepeats() throws Exception {
    // A non-zero status gives null, and so do image data that is not an image and text that is not
    // Base64; without "status", or with status 0 but no "enhancedImage", a JSONException is
    // thrown.
    assertNull(G.extractBitmapJSON(new JSONObject("{\"status\":1}")));
    assertNull(G.extractBitmapJSON(new JSONObject("{\"status\":0,\"enhancedImage\":\"aGVsbG8=\"}"))); // not an image
    assertNull(G.extractBitmapJSON(new JSONObject("{\"status\":0,\"enhancedImage\":\"%%%\"}"))); // not Base64
    for (String json : new String[] {"{}", "{\"status\":0}"}) {
      assertThrows(JSONException.class, () -> G.extractBitmapJSON(new JSONObject(json)));
    }
    assertEquals(G.getAppRootFolder(activity, "x"), G.getAppRootFolder(activity, "x"));
    assertTrue(new File(activity.getFilesDir(), "file").createNewFile());
    // A plain file blocking the path makes the folder impossible to create, and the result is "".
    assertEquals("", G.getAppRootFolder(activity, "file/sub"));
    assertNull(G.drawableToBitmap(null));

    G.changeActivity(activity, true); // nothing to finish yet
    G.changeActivity(activity, true); // the same activity stays
    // False switches the activity without finishing the old one.
    G.changeActivity(Robolectric.buildActivity(Activity.class).setup().get(), false);
    assertFalse(activity.isFinishing());
  }
}
