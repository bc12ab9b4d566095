/*
 * Decodes the image file named by the qr extra, prints each QR detection's label, score and box,
 * then sets the url and token extras on the matcher from getInstance and starts a capture matched
 * against the reference image. The listener prints each callback, and onFinished raises the static
 * finished flag.
 */
package com.example.host;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.ViewGroup;
import com.cytedor.Detection;
import com.cytedor.FaceMatcherListener;
import com.cytedor.PersonalCodeFaceMatcherOnline;
import com.cytedor.QRsDetection;

/**
 * An example host: it finds the QR codes in one image, then captures a face and matches it against
 * a reference photo on the face-match server. Extras: qr, reference (image paths), url, token.
 */
public class ExampleActivity extends Activity {
  /**
   * Static and volatile so the write in onFinished is seen by a thread reading it outside this
   * instance; nothing shown resets it to false.
   */
  static volatile boolean finished = false;

  private final FaceMatcherListener listener = new FaceMatcherListener() {
    @Override
    public void onOpened(Activity activity, ViewGroup root) {
      System.out.println("onOpened: " + activity.getLocalClassName());
    }

    @Override
    public void onCaptured(Activity activity, Bitmap faceImage) {
      System.out.println("onCaptured: " + faceImage.getWidth() + "x" + faceImage.getHeight());
    }

    @Override
    public void onFinished(Activity activity, int status, String message, float similitude) {
      System.out.println("onFinished: status " + status + ", " + message + ", similarity " + similitude);
      finished = true;
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    try {
      // decodeFile gives null when the path is null or the file can't be decoded, and that null
      // goes straight to detect.
      Bitmap qrImage = BitmapFactory.decodeFile(getIntent().getStringExtra("qr"));
      for (Detection detection : new QRsDetection(getAssets()).detect(qrImage).getDetections()) {
        System.out.println("QR detection: " + detection.getLabel() + ", score " + detection.score + ", box "
            + detection.boundingBox.toShortString());
      }
      PersonalCodeFaceMatcherOnline matcher = PersonalCodeFaceMatcherOnline.getInstance(this, listener);
      matcher.faceMatcherURL = getIntent().getStringExtra("url");
      matcher.faceMatcherToken = getIntent().getStringExtra("token");
      matcher.captureAndMatch(this, false, BitmapFactory.decodeFile(getIntent().getStringExtra("reference")));
    } catch (Exception e) {
      // Checked and unchecked failures alike leave onCreate as one unchecked exception, so
      // creating the activity fails instead of carrying on half set up.
      throw new IllegalStateException(e);
    }
  }
}
