/*
 * Drives the face capture screen through CaptureHarness with synthetic faces. It covers a
 * successful capture, frames that must not be captured, overlay guidance, close and back, flash
 * and camera switching, repeated permission denial, and matcher settings applied to the screen.
 * Frames come from frameOf on upright 480x640 pictures, so the camera delivers 640x480 sensor
 * images as the front camera would. Each test builds its own harness first, since that resets the
 * matcher singleton and the shared events list.
 */
package com.cytedor;

import static com.cytedor.CaptureHarness.events;
import static com.cytedor.CaptureHarness.face;
import static com.cytedor.CaptureHarness.feed;
import static com.cytedor.CaptureHarness.frameOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.view.View;
import com.cytedor.fmatcher.R;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FaceCaptureTest {
  /**
   * A 200 px face centred in the 480x640 picture; the other tests vary its size and centre from
   * here.
   */
  private static final byte[] GOOD_FACE = frameOf(face(480, 640, 240, 320, 200));

  @Test
  public void capturesACentredStillFace() throws Exception {
    CaptureHarness harness = new CaptureHarness(true);
    harness.matcher.capture(harness.host, false);
    FMFaceCaptureActivity screen = harness.openScreen();
    assertEquals("opened true", events.get(0));
    // Camera 1, the front one, opens by default.
    assertEquals(1, ShadowCamera.getLastOpenedCameraId());
    long start = System.currentTimeMillis();
    // A still face is only captured after at least a second of frames.
    assertTrue(feed(screen, GOOD_FACE, 6000, () -> CaptureHarness.captured != null));
    assertTrue(System.currentTimeMillis() - start >= 1000);
    // The captured picture is the upright 480x640 one, not the 640x480 sensor frame.
    assertEquals(480, CaptureHarness.captured.getWidth());
    assertEquals(640, CaptureHarness.captured.getHeight());
    assertTrue(screen.isFinishing());
  }

  @Test
  public void noFaceOrASmallFaceIsNotCaptured() throws Exception {
    CaptureHarness harness = new CaptureHarness(true);
    FMFaceCaptureActivity screen = harness.captureScreen();
    Bitmap blank = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888);
    blank.eraseColor(Color.GRAY);
    // A plain grey frame has no face and a 60 px face is too small; neither is captured within 1.5
    // s, and the screen stays open.
    assertFalse(feed(screen, frameOf(blank), 1500, () -> CaptureHarness.captured != null));
    assertFalse(feed(screen, frameOf(face(480, 640, 240, 320, 60)), 1500, () -> CaptureHarness.captured != null));
    assertFalse(screen.isFinishing());
  }

  @Test
  public void overlayGuidesTheFace() throws Exception {
    CaptureHarness harness = new CaptureHarness(true);
    FMFaceCaptureActivity screen = harness.captureScreen();
    Overlays[] shown = new Overlays[1];
    DecoratedCameraPreview preview = screen.findViewById(R.id.faceCamera);
    // Each case is face diameter, horizontal centre and expected prompt. 60 px asks to come
    // closer, 300 px to move away, 200 px centred to hold still, and 200 px at x = 100 to frame
    // the face.
    Object[][] cases = {{60f, 240f, "Acércate"}, {300f, 240f, "Aléjate"}, {200f, 240f, "Quieto"}, {200f, 100f, "Enfoca el rostro"}};
    for (Object[] c : cases) {
      byte[] frame = frameOf(face(480, 640, (float) c[1], 320, (float) c[0]));
      assertTrue((String) c[2], feed(screen, frame, 3000, () -> {
        shown[0] = preview.getOverlayView().getOverlays();
        // Overlay 1 is the prompt text; feeding goes on until the expected prompt shows rather
        // than stopping at the first overlay.
        return shown[0] != null && c[2].equals(shown[0].getOverlays().get(1).getText());
      }));
      List<Overlay> overlays = shown[0].getOverlays();
      // Overlay 0 is the guide circle with radius 0.3 of the preview width. Both sides are scaled
      // by 1.3 before the 1 px tolerance, so the radius itself must be within about 0.77 px.
      assertEquals(1.3f * overlays.get(0).getRadius(), 1.3f * preview.getWidth() * 0.3f, 1f);
      // Only the face off centre gets the arrow.
      assertEquals(c[1].equals(100f) ? 3 : 2, overlays.size());
    }
    // By the end the previewStarter view must be fully transparent.
    assertEquals(0f, screen.findViewById(R.id.previewStarter).getAlpha(), 0.01f);
  }

  @Test
  public void closeAndBackEndTheScreen() throws Exception {
    CaptureHarness harness = new CaptureHarness(true);
    FMFaceCaptureActivity screen = harness.captureScreen();
    screen.btnClose.performClick();
    // events[0] is the opened event; close reports status 100 with similitude -1.0 and finishes
    // the screen.
    assertEquals("finished 100 Se mando cerrar -1.0", events.get(1));
    assertTrue(screen.isFinishing());
    // A second capture on the same harness appends opened at index 2 and finished at 3, and back
    // must behave like close.
    FMFaceCaptureActivity second = harness.captureScreen();
    second.onBackPressed();
    assertEquals("finished 100 Se mando cerrar -1.0", events.get(3));
    assertTrue(second.isFinishing());
  }

  @Test
  public void flashAndCameraButtons() throws Exception {
    CaptureHarness harness = new CaptureHarness(true);
    // The back camera's parameters object is shared with the screen, so flash modes set here are
    // seen by it and its later changes can be read back.
    Camera.Parameters back = CaptureHarness.parameters(0);
    shadowOf(back).setSupportedFlashModes("off", "torch", "auto");
    harness.matcher.autoFlashEnabled = true;
    FMFaceCaptureActivity screen = harness.captureScreen();
    // The front camera starts, so flash is hidden until switching to camera 0.
    assertEquals(View.INVISIBLE, screen.btnFlash.getVisibility());
    screen.btnTurnCamera.performClick();
    assertEquals(0, ShadowCamera.getLastOpenedCameraId());
    assertEquals(View.VISIBLE, screen.btnFlash.getVisibility());
    // With autoFlashEnabled and auto supported, three presses give torch, auto, then off, each
    // shown by the icon's centre pixel in yellow, orange and grey.
    int[] iconColours = {Color.rgb(255, 214, 0), Color.rgb(255, 120, 0), Color.rgb(128, 128, 128)};
    String[] modes = {"torch", "auto", "off"};
    for (int i = 0; i < modes.length; i++) {
      screen.btnFlash.performClick();
      assertEquals(modes[i], back.getFlashMode());
      assertEquals(iconColours[i], centre(screen.btnFlash.getDrawable()));
    }
    screen.btnTurnCamera.performClick();
    assertEquals(1, ShadowCamera.getLastOpenedCameraId());
    // Back on the front camera the flash button is hidden again.
    assertEquals(View.INVISIBLE, screen.btnFlash.getVisibility());
  }

  @Test
  public void threeDenialsOfTheCameraCloseTheScreen() throws Exception {
    CaptureHarness harness = new CaptureHarness(false);
    FMFaceCaptureActivity screen = harness.captureScreen();
    // The result a denied camera permission dialog returns.
    Intent denial = new Intent()
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] {Manifest.permission.CAMERA})
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {PackageManager.PERMISSION_DENIED});
    Object request = null;
    for (int i = 0; i < 3; i++) {
      // Each denial before the third asks again.
      assertNotSame(request, shadowOf(screen).getLastRequestedPermission());
      request = shadowOf(screen).getLastRequestedPermission();
      // Only the opened event so far: denials before the third do not finish the screen.
      assertEquals(1, events.size());
      Intent asked = shadowOf(screen).getNextStartedActivityForResult().intent;
      // The permission dialog pauses the screen, which resumes after the answer.
      harness.screenController.pause();
      shadowOf(screen).receiveResult(asked, Activity.RESULT_OK, denial);
      harness.screenController.resume();
    }
    // After the third denial no new request is made, and the screen finishes with status 100 just
    // as if closed.
    assertSame(request, shadowOf(screen).getLastRequestedPermission());
    assertEquals("finished 100 Se mando cerrar -1.0", events.get(1));
    assertTrue(screen.isFinishing());
  }

  @Test
  public void settingsChangeTheScreen() throws Exception {
    CaptureHarness harness = new CaptureHarness(true);
    Camera.Parameters back = CaptureHarness.parameters(0);
    shadowOf(back).setSupportedFlashModes("off", "torch");
    back.set("zoom-supported", "true");
    back.set("max-zoom", "3");
    // max-zoom 3 gives indexes 0 to 3 over the four ratios, so defaultZoom 2 must land on index 2,
    // the 200 ratio.
    back.set("zoom-ratios", "100,150,200,250");
    PersonalCodeFaceMatcherOnline m = harness.matcher;
    m.defaultCamera = 0;
    m.defaultZoom = 2f;
    // Flash mode 1 must open the back camera in torch, shown with the custom flash icon.
    m.defaultFlashMode = 1;
    m.changeCameraEnabled = false;
    m.imgFlashOn = solid(Color.MAGENTA);
    m.imgClose = solid(Color.CYAN);
    m.imgTurnCamera = solid(Color.BLUE);
    m.personalCodeColorLine = "#FF0000";
    m.personalCodeFont = Typeface.MONOSPACE;
    m.arrowColor = Color.GREEN;
    // Must run before the screen draws, or paints built by an earlier test would keep their old
    // colour and font.
    CaptureHarness.resetOverlayGraphics();
    FMFaceCaptureActivity screen = harness.captureScreen();
    assertEquals(0, ShadowCamera.getLastOpenedCameraId());
    assertEquals(2, back.getZoom());
    assertEquals("torch", back.getFlashMode());
    assertEquals(Color.MAGENTA, centre(screen.btnFlash.getDrawable()));
    assertEquals(Color.CYAN, centre(screen.btnClose.getBackground()));
    assertEquals(Color.BLUE, centre(screen.btnTurnCamera.getDrawable()));
    // changeCameraEnabled false hides the switch button.
    assertEquals(View.INVISIBLE, screen.btnTurnCamera.getVisibility());
    DecoratedCameraPreview preview = screen.findViewById(R.id.faceCamera);
    // A face at x = 100 is off centre, so the arrow overlay at index 2 is drawn as well.
    assertTrue(feed(screen, frameOf(face(480, 640, 100, 320, 200)), 3000,
        () -> preview.getOverlayView().getOverlays() != null));
    List<Overlay> overlays = preview.getOverlayView().getOverlays().getOverlays();
    // "#FF0000" must become exactly Color.RED in the prompt paint.
    assertEquals(Color.RED, overlays.get(1).getPaint().getColor());
    assertEquals(Typeface.MONOSPACE, overlays.get(1).getPaint().getTypeface());
    // The arrow bitmap is tinted with arrowColor, so at least one pixel must be pure green.
    Bitmap arrow = overlays.get(2).getBitmap();
    assertTrue(hasColour(arrow, Color.GREEN));
  }

  private static Bitmap solid(int colour) {
    Bitmap bitmap = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(colour);
    return bitmap;
  }

  /**
   * Icons are compared by their centre pixel, so these drawables must be BitmapDrawable.
   */
  private static int centre(Drawable drawable) {
    Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
    return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
  }

  private static boolean hasColour(Bitmap bitmap, int colour) {
    for (int x = 0; x < bitmap.getWidth(); x++)
      for (int y = 0; y < bitmap.getHeight(); y++)
        if (bitmap.getPixel(x, y) == colour) return true;
    return false;
  }
}
