/*
 * Runs ExampleActivity's whole face capture flow in Robolectric, standing in for the device. It
 * registers a front camera at index 1 and a default camera at 0, grants CAMERA, and starts
 * ExampleActivity with extras from example.* system properties. It then builds the
 * FMFaceCaptureActivity that ExampleActivity launched and fires surfaceCreated so that the preview
 * starts. Next it reaches the activity's private camera by reflection and feeds it one NV21 frame,
 * built from the example.camera image, about every 30 ms, idling the main looper in between. This
 * goes on until ExampleActivity.finished turns true or example.seconds (30 by default) run out.
 */
package com.example.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import com.cytedor.CameraActivityCompat;
import com.cytedor.DecoratedCameraPreview;
import com.cytedor.FMFaceCaptureActivity;
import com.cytedor.fmatcher.R;
import java.lang.reflect.Field;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;

/**
 * Plays the phone: a front camera, the camera permission, the preview's surface, and camera frames
 * made from the --camera image, until the example's listener hears onFinished.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeviceRun {
  /**
   * Matches front.orientation; nv21 rotates the other way, so CameraData.getBitmap's turn by this
   * orientation gives back the upright picture.
   */
  private static final int FRONT_ORIENTATION = 270;

  @Test
  public void run() throws Exception {
    Camera.CameraInfo front = new Camera.CameraInfo();
    front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
    front.orientation = FRONT_ORIENTATION;
    ShadowCamera.addCameraInfo(1, front);
    // Index 0 gets a default CameraInfo, and index 1 is the front camera.
    ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);

    Intent start = new Intent(RuntimeEnvironment.getApplication(), ExampleActivity.class);
    for (String extra : new String[] {"reference", "qr", "url", "token"}) {
      // A missing property puts a null extra.
      start.putExtra(extra, System.getProperty("example." + extra));
    }
    ExampleActivity host = Robolectric.buildActivity(ExampleActivity.class, start).setup().get();
    // The capture Intent that ExampleActivity started during setup.
    Intent capture = shadowOf(host).getNextStartedActivity();
    FMFaceCaptureActivity screen = Robolectric.buildActivity(FMFaceCaptureActivity.class, capture).setup().get();
    SurfaceView surface = ((DecoratedCameraPreview) screen.findViewById(R.id.faceCamera)).getSurfaceView();
    // Robolectric makes no real surface, so every registered callback, including the one
    // CameraActivityCompat adds in onCreate, is told about it by hand.
    for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
      callback.surfaceCreated(surface.getHolder());
    }

    // This is null if setup opened no camera, and then getParameters throws.
    Camera camera = (Camera) cameraField().get(screen);
    Camera.Size size = camera.getParameters().getPreviewSize();
    // The frame is sized to the preview size, which CameraData's length check and getBitmap
    // expect.
    byte[] frame = nv21(BitmapFactory.decodeFile(System.getProperty("example.camera")), size.width, size.height);
    long end = System.currentTimeMillis() + 1000L * Long.parseLong(System.getProperty("example.seconds", "30"));
    while (!ExampleActivity.finished && System.currentTimeMillis() < end) {
      // Hands the frame to whatever preview callback the camera holds, which requestCameraShot
      // sets.
      shadowOf(camera).invokePreviewCallback(frame);
      Thread.sleep(30);
      // Runs the work the frame posted to the UI thread, such as runOnUiThread calls.
      shadowOf(Looper.getMainLooper()).idle();
    }
    System.out.println(ExampleActivity.finished ? "Capture screen finishing: " + screen.isFinishing() : "Timed out");
  }

  private static Field cameraField() throws NoSuchFieldException {
    // The field is declared on CameraActivityCompat rather than the subclass, so it has to be
    // looked up on that class.
    Field field = CameraActivityCompat.class.getDeclaredField("camera");
    field.setAccessible(true);
    return field;
  }

  /** The upright picture as the front camera's sensor sees it: turned back, scaled, in NV21. */
  private static byte[] nv21(Bitmap upright, int width, int height) {
    Matrix toSensor = new Matrix();
    // 360 - 270 = 90, which undoes the clockwise 270 that getBitmap applies.
    toSensor.postRotate(360 - FRONT_ORIENTATION);
    Bitmap turned = Bitmap.createBitmap(upright, 0, 0, upright.getWidth(), upright.getHeight(), toSensor, true);
    // Scales to the preview size, for example 640x480, after rotating.
    Bitmap sensor = Bitmap.createScaledBitmap(turned, width, height, true);
    byte[] nv21 = new byte[width * height * 3 / 2];
    for (int y = 0; y < height; y++) {
      for (int x = 0; x < width; x++) {
        int c = sensor.getPixel(x, y);
        int r = Color.red(c), g = Color.green(c), b = Color.blue(c);
        // A white pixel gives luma 255 and chroma 128 and 128; the byte cast wraps values above
        // 127 to negatives, which CameraData undoes with "and 0xFF".
        nv21[y * width + x] = (byte) (0.299 * r + 0.587 * g + 0.114 * b);
        // Only even rows and columns write chroma, one V then U pair per 2x2 block, matching the
        // offsets that CameraData reads.
        if (y % 2 == 0 && x % 2 == 0) {
          nv21[width * height + y / 2 * width + x] = (byte) (0.5 * r - 0.419 * g - 0.081 * b + 128);
          nv21[width * height + y / 2 * width + x + 1] = (byte) (-0.169 * r - 0.331 * g + 0.5 * b + 128);
        }
      }
    }
    return nv21;
  }
}
