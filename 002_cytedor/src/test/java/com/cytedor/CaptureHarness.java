/*
 * Test fixture standing in for the host app and the device around the face capture screen. The
 * constructor resets the matcher singleton by reflection, registers two shadow cameras and sets
 * the camera permission before building HostActivity and a new matcher, so each test creates a
 * harness first. openScreen builds FMFaceCaptureActivity from the intent the host started and
 * fires the fake surface callbacks. feed pushes synthetic NV21 frames into the screen's camera
 * while waitFor pumps the main looper. Listener calls land in the static events list and captured
 * field.
 */
package com.cytedor;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import com.cytedor.fmatcher.R;
import com.cytedor.fmatcher.host.HostActivity;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;

/** Plays the host app and the device: cameras, permission, surface and NV21 frames. */
class CaptureHarness {
  static final int FRAME_W = 640, FRAME_H = 480;
  /**
   * Static so the anonymous listener can write to it; the constructor clears it, so it holds only
   * the current harness's events in call order.
   */
  static final List<String> events = new ArrayList<>();
  static Bitmap captured;

  static final FaceMatcherListener LISTENER = new FaceMatcherListener() {
    @Override public void onFinished(Activity activity, int status, String message, float similitude) {
      events.add("finished " + status + " " + message + " " + similitude);
    }
    @Override public void onOpened(Activity activity, ViewGroup root) {
      events.add("opened " + (root != null));
    }
    @Override public void onCaptured(Activity activity, Bitmap faceImage) {
      captured = faceImage;
      events.add("captured");
    }
  };

  HostActivity host;
  ActivityController<FMFaceCaptureActivity> screenController;
  PersonalCodeFaceMatcherOnline matcher;

  /** A new matcher for a new host, with cameras 0 (back) and 1 (front) and the permission. */
  CaptureHarness(boolean grantCamera) throws Exception {
    events.clear();
    captured = null;
    // Sets the private static mInstance to null so the matcher of an earlier test is not left in
    // place.
    Field instance = PersonalCodeFaceMatcherOnline.class.getDeclaredField("mInstance");
    instance.setAccessible(true);
    instance.set(null, null);
    // Both cameras are registered again each time, so ids, facings and orientations are the same
    // in every test.
    ShadowCamera.clearCameraInfo();
    addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
    addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
    // The permission is set before the host is built, so the screen sees it from its first check.
    if (grantCamera) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    else shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
    host = Robolectric.buildActivity(HostActivity.class).setup().get();
    matcher = PersonalCodeFaceMatcherOnline.getInstance(host, LISTENER);
  }

  private static void addCamera(int id, int facing, int orientation) {
    Camera.CameraInfo info = new Camera.CameraInfo();
    info.facing = facing;
    info.orientation = orientation;
    ShadowCamera.addCameraInfo(id, info);
  }

  /** The parameters that camera id keeps from one opening to the next. */
  static Camera.Parameters parameters(int id) {
    Camera camera = Camera.open(id);
    Camera.Parameters parameters = camera.getParameters();
    camera.release();
    return parameters;
  }

  /** The overlay paints are built once a process; this lets the next draw build them again. */
  static void resetOverlayGraphics() throws Exception {
    Field strokeW = FMFaceCaptureActivity.class.getDeclaredField("strokeW");
    strokeW.setAccessible(true);
    strokeW.setFloat(null, -1f);
  }

  /** Builds the capture screen from the intent the host started, and gives it its surface. */
  FMFaceCaptureActivity openScreen() {
    // Uses the intent the host actually started, so the screen starts exactly as the matcher
    // asked.
    Intent intent = shadowOf(host).getNextStartedActivity();
    screenController = Robolectric.buildActivity(FMFaceCaptureActivity.class, intent).setup();
    FMFaceCaptureActivity screen = screenController.get();
    SurfaceView surface = ((DecoratedCameraPreview) screen.findViewById(R.id.faceCamera)).getSurfaceView();
    SurfaceHolder holder = surface.getHolder();
    // The fake holder's callbacks are fired by hand with surfaceCreated; idle then runs whatever
    // they posted to the main looper.
    for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
      callback.surfaceCreated(holder);
    }
    idle();
    return screen;
  }

  /** The capture screen that capture() opens. */
  FMFaceCaptureActivity captureScreen() {
    matcher.capture(host, false);
    return openScreen();
  }

  /** An upright picture: a plain background with a round skin-coloured face of diameter d. */
  static Bitmap face(int width, int height, float cx, float cy, float d) {
    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    canvas.drawColor(Color.rgb(40, 60, 120));
    Paint paint = new Paint();
    paint.setColor(Color.rgb(225, 180, 150));
    canvas.drawCircle(cx, cy, d / 2, paint);
    paint.setColor(Color.rgb(60, 40, 30));
    // Eyes sit d/6 left and right of centre and d/8 above it with radius d/14. For d = 200 that is
    // about 33 px out, 25 px up and 14 px wide.
    canvas.drawCircle(cx - d / 6, cy - d / 8, d / 14, paint);
    canvas.drawCircle(cx + d / 6, cy - d / 8, d / 14, paint);
    return bitmap;
  }

  /** The NV21 frame that the front camera (orientation 270) gives for this upright picture. */
  static byte[] frameOf(Bitmap upright) {
    android.graphics.Matrix matrix = new android.graphics.Matrix();
    // Rotating 90 degrees clockwise turns the upright 480x640 picture into the 640x480 landscape
    // image a sensor at orientation 270 delivers.
    matrix.postRotate(90);
    Bitmap sensor = Bitmap.createBitmap(upright, 0, 0, upright.getWidth(), upright.getHeight(), matrix, false);
    int w = sensor.getWidth(), h = sensor.getHeight();
    // NV21 is a full Y plane of w*h bytes followed by interleaved V,U samples at half resolution
    // both ways, so w*h*3/2 bytes in all.
    byte[] nv21 = new byte[w * h * 3 / 2];
    for (int y = 0; y < h; y++) {
      for (int x = 0; x < w; x++) {
        int c = sensor.getPixel(x, y);
        int r = Color.red(c), g = Color.green(c), b = Color.blue(c);
        // BT.601 luma weights; the byte cast keeps the low 8 bits, so values over 127 are stored
        // as negative bytes with the right bits.
        nv21[y * w + x] = (byte) (0.299 * r + 0.587 * g + 0.114 * b);
        if (y % 2 == 0 && x % 2 == 0) {
          // One V,U pair per 2x2 block, taken from its top-left pixel. Because x is even and each
          // chroma row is w bytes, (y/2)*w + x lands on the pair's V byte, with U right after.
          int uv = w * h + (y / 2) * w + x;
          nv21[uv] = (byte) (0.5 * r - 0.419 * g - 0.081 * b + 128);
          nv21[uv + 1] = (byte) (-0.169 * r - 0.331 * g + 0.5 * b + 128);
        }
      }
    }
    return nv21;
  }

  /** Feeds the frame to the screen's open camera until done or the time runs out; true when done. */
  static boolean feed(Activity screen, byte[] frame, long millis, BooleanSupplier done) throws Exception {
    Field field = CameraActivityCompat.class.getDeclaredField("camera");
    field.setAccessible(true);
    return waitFor(millis, () -> {
      // done is checked before each frame, so no frame is fed after success.
      if (done.getAsBoolean()) return true;
      try {
        // The private camera field is read every round, so a camera opened late or switched is
        // picked up. While it is null the round feeds nothing.
        Camera camera = (Camera) field.get(screen);
        if (camera != null) shadowOf(camera).invokePreviewCallback(frame);
      } catch (IllegalAccessException e) {
        throw new AssertionError(e);
      }
      return false;
    });
  }

  /** Runs the main looper until done or the time runs out; true when done. */
  static boolean waitFor(long millis, BooleanSupplier done) throws InterruptedException {
    // Uses wall-clock time because the decode work runs on its own HandlerThread, outside the
    // looper's clock.
    long end = System.currentTimeMillis() + millis;
    while (true) {
      idle();
      if (done.getAsBoolean()) return true;
      if (System.currentTimeMillis() > end) return false;
      // Idling before each check lets posted results reach the listener; the sleep gives the
      // background thread time between rounds.
      Thread.sleep(30);
    }
  }

  static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }
}
