/*
 * Android screen that runs face capture. It asks for camera permission and closes through the
 * listener after the third denial. Once permitted it opens the preview and starts an
 * FMDecoderThread when the preview begins. FMDrf passes each detection to onFaceDetected, and
 * drawFace builds an oval guide, a position prompt and, for an off-centre face, a rotated arrow.
 * These overlays are built on a worker thread and drawn on the UI thread. The flash and camera
 * buttons take their defaults, images and visibility from the PersonalCodeFaceMatcherOnline
 * singleton, and static fields cache the display size, paints and arrow bitmap across instances.
 */
package com.cytedor;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.cytedor.fmatcher.R;

public class FMFaceCaptureActivity extends CameraActivityCompat implements CameraListener {

  /**
   * Gates resumeCamera; it is set true by reset.
   */
  protected boolean shouldResumeCamera;

  /**
   * Static, so it is shared by every instance; reset sets it false.
   */
  private static boolean finalResponse = false;

  private View previewStarter;

  /**
   * Filled from the display metrics the first time initializeContent sees width 0, then kept for
   * later instances.
   */
  static int width = 0;
  static int height = 0;

    /**
     * Index cycled by the flash button modulo maxFlash: 0 off, 1 on, 2 auto.
     */
    private int flashMode = 0;
    /**
     * 2 or 3, depending on whether the singleton enables auto flash.
     */
    private int maxFlash = 2;
    /**
     * Toggled between 0 and 1 and compared against CAMERA_FACING_FRONT.
     */
    private int cameraIndex = 0;

    public ImageButton btnClose;
    public ImageButton btnFlash;
    public ImageButton btnTurnCamera;




    /**
     * Uses the first entry of SUPPORTED_ABIS on Lollipop and later, and the older CPU_ABI field
     * before that.
     */
    private static String getAbi() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return Build.SUPPORTED_ABIS[0];
        } else {
            return Build.CPU_ABI;
        }
    }

    private boolean bit64Processor = is64BitsProcessor();

    /**
     * Any ABI string other than armeabi-v7a gives true.
     */
    private static boolean is64BitsProcessor(){
        return !(getAbi().toLowerCase().equals("armeabi-v7a"));
    }

    /**
     * Registers this screen in both singletons before super.onCreate runs, so FMDrf can find it as
     * the current activity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        reset();

        PersonalCodeFaceMatcherOnline.getInstance().currentActivity = this;
        SDKGlobal.Companion.setCurrentActivity(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        runBack();
    }

    /**
     * Reports status 100 with similitude -1 to the listener, then closes. The back key, the close
     * button and the third permission denial all lead here.
     */
    private void runBack(){
        PersonalCodeFaceMatcherOnline.getInstance().mListener.onFinished(this, 100, "Se mando cerrar", -1f);
        finish();
    }



    protected void reset() {
        shouldResumeCamera = true;
        finalResponse = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Denials count for the screen's life. After one, the answer's handler has already asked
        // again, so a resume asks only before any denial, or opens the camera once it is allowed.
        if (rejectedCount == 0 || hasCameraPermission()) capture();
    }

    /**
     * Once true, capture and permission results do nothing for the rest of the screen's life.
     */
    private boolean rejected = false;

    /**
     * With permission it opens the camera at cameraIndex. Otherwise it asks again until three
     * denials are counted, then it marks the screen rejected and closes. Three denials give counts
     * 1, 2 and 3, asking again after the first two and closing after the third.
     */
    private void capture() {
        if (rejected) {
            return;
        }
        if (hasCameraPermission()) {
            takeFacePicture(cameraIndex);
        }else if(rejectedCount < 3)
            ActivityCompat.requestPermissions(this,
                    new String[] { Manifest.permission.CAMERA }, REQUEST_CAMERA);
        else{
            rejected = true;
            runBack();
        }
    }

    @Override
    public boolean resumeCamera(int camIndex)
    {
        // Brightness goes to maximum whenever the front camera is requested, even when
        // shouldResumeCamera blocks the resume.
        if(camIndex == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            setScreenBrightness(1.0f);
        }
        if(shouldResumeCamera) {
            return super.resumeCamera(camIndex);
        }
        return false;
    }

    /**
     * The parent applies the mode, then the button image follows: 0 off, 1 on, any other value
     * auto. A non-null singleton bitmap replaces the built-in drawable.
     */
    @Override
    public void setFlashMode(int flashMode){
        super.setFlashMode(flashMode);

        if(flashMode == 0)
            if(PersonalCodeFaceMatcherOnline.getInstance().imgFlashOff == null)
                btnFlash.setImageResource(R.drawable.icono_flash_off);
            else
                btnFlash.setImageBitmap(PersonalCodeFaceMatcherOnline.getInstance().imgFlashOff);
        else if(flashMode == 1)
            if(PersonalCodeFaceMatcherOnline.getInstance().imgFlashOn == null)
                btnFlash.setImageResource(R.drawable.icono_flash);
            else
                btnFlash.setImageBitmap(PersonalCodeFaceMatcherOnline.getInstance().imgFlashOn);
        else
            if(PersonalCodeFaceMatcherOnline.getInstance().imgFlashAuto == null)
                btnFlash.setImageResource(R.drawable.icono_flash_auto);
        else
            btnFlash.setImageBitmap(PersonalCodeFaceMatcherOnline.getInstance().imgFlashAuto);

    }

    @Override
    public void changeCamera(int camIndex) {

        super.changeCamera(camIndex);

        // Only when flash changes are allowed: the button is hidden for the front camera and shown
        // for the other.
        if(PersonalCodeFaceMatcherOnline.getInstance().changeFlashEnabled) {
            btnFlash.setVisibility(visibility(camIndex != Camera.CameraInfo.CAMERA_FACING_FRONT));
            btnFlash.setEnabled(PersonalCodeFaceMatcherOnline.getInstance().changeFlashEnabled);
        }
    }

    /**
     * INVISIBLE rather than GONE, so the button keeps its layout space.
     */
    private int visibility(boolean visible){
        return visible ? View.VISIBLE : View.INVISIBLE;
    }

    /**
     * Brightness goes back to the system setting. Stopping the decoder and pausing run on the UI
     * thread, at once if already there and otherwise later.
     */
    @Override
    public void pauseCamera() {
        setScreenBrightnessToOriginal();
        runOnUiThread(
                () ->
                {
                    stopDecoderThread();
                    super.pauseCamera();
                }
        );

    }

    /**
     * Requests a camera preview shot and passes it to the supplied listener.
     */
    public void requestShot(CameraListener listener) {
        requestCameraShot(listener);
    }

    /**
     * Stops any running decoder first, so at most one exists, and creates a new one only while the
     * preview is active.
     */
    private void startDecoderThread() {
        stopDecoderThread();
        if (isPreviewActive()) {
            decoderThread = new FMDecoderThread();
            decoderThread.setCropRect(getPreviewFramingRect());
            decoderThread.start();
        }
    }

    private void stopDecoderThread() {
        if (decoderThread != null) {
            decoderThread.stop();
            decoderThread = null;
        }
    }

    private FMDecoderThread decoderThread;

    /**
     * Inflates the layout, wires the three buttons, applies the singleton's defaults and returns
     * the preview view.
     */
    public DecoratedCameraPreview initializeContent() {
        setContentView(R.layout.activity_face_scanner_fm);
        btnClose = findViewById(R.id.btnCloseFaceDetector);
        btnFlash = findViewById(R.id.btnFlashFaceDetector);
        btnTurnCamera = findViewById(R.id.btnTurnCamFaceDetector);

        //btncloseFaceDetector
        btnClose.setOnClickListener(view -> {
            runBack();
        });

        //btnFlashFaceDetector
        btnFlash.setOnClickListener(v -> {
            // With maxFlash 2 the modes go 0, 1, 0; with 3 they go 0, 1, 2, 0.
            flashMode ++;
            if(flashMode == maxFlash)
                flashMode = 0;
            setFlashMode(flashMode);

        });

        btnTurnCamera.setOnClickListener(v -> {
            cameraIndex ++;
            // Alternates camera indices 0 and 1.
            if(cameraIndex == 2)
                cameraIndex = 0;
            changeCamera(cameraIndex);
        });

        if(width == 0) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            height = displayMetrics.heightPixels;
            width = displayMetrics.widthPixels;
        }
        setZoom(PersonalCodeFaceMatcherOnline.getInstance().defaultZoom);
        // The singleton's defaults replace the field values, and a flash default of -1 is treated
        // as off below.
        cameraIndex = PersonalCodeFaceMatcherOnline.getInstance().defaultCamera;
        flashMode = PersonalCodeFaceMatcherOnline.getInstance().defaultFlashMode;
        if(PersonalCodeFaceMatcherOnline.getInstance().autoFlashEnabled)
            maxFlash = 3;
        else
            maxFlash = 2;

        if(flashMode == -1)
            flashMode = 0;
        boolean changeFlashEnabled = PersonalCodeFaceMatcherOnline.getInstance().changeFlashEnabled;
        // Flash is shown only when changes are allowed and the starting camera is not the front
        // one.
        btnFlash.setVisibility(visibility(changeFlashEnabled && cameraIndex != Camera.CameraInfo.CAMERA_FACING_FRONT));
        btnFlash.setEnabled(changeFlashEnabled);
        boolean changeCameraEnabled = PersonalCodeFaceMatcherOnline.getInstance().changeCameraEnabled;

        if(PersonalCodeFaceMatcherOnline.getInstance().imgTurnCamera != null)
            btnTurnCamera.setImageBitmap(PersonalCodeFaceMatcherOnline.getInstance().imgTurnCamera);
        else
            btnTurnCamera.setImageResource(R.drawable.voltearcamara);

        btnTurnCamera.setVisibility(visibility(changeCameraEnabled));
        btnTurnCamera.setEnabled(changeCameraEnabled);

        if(PersonalCodeFaceMatcherOnline.getInstance().imgClose == null)
            btnClose.setBackgroundResource(R.drawable.ic_close);
        else
            btnClose.setBackground(SDKGlobal.Companion.bitmapToDrawable(PersonalCodeFaceMatcherOnline.getInstance().imgClose));

        previewStarter = findViewById(R.id.previewStarter);
        // The first child of the content frame, which is the inflated layout root, is handed to
        // the listener's onOpened.
        ViewGroup rootView = (ViewGroup) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);

        PersonalCodeFaceMatcherOnline.getInstance().mListener.onOpened(this,rootView);
        return findViewById(R.id.faceCamera);
    }

    /**
     * Recolours bmp in place and returns the same object, or null for null. Fully transparent
     * pixels are skipped. Luma is 0.299R+0.587G+0.114B, and below 200 counts as dark. Pure red
     * gives 76.2 and is dark, while white gives 255 and is light. darkerColors picks which group
     * is replaced.
     */
    static Bitmap changeColor(final Bitmap bmp, final boolean darkerColors, final int toColor){

        if(bmp!=null) {

            for (int x = 0; x < bmp.getWidth(); x++){
                for (int y = 0; y < bmp.getHeight(); y++) {
                    final int pixel = bmp.getPixel(x, y);
                    final int alpha = Color.alpha(pixel);
                    if(!(alpha>0))
                        continue;
                    final int red = Color.red(pixel);
                    final int green = Color.green(pixel);
                    final int blue = Color.blue(pixel);
                    final double lumaPR = 0.299 * red;
                    final double lumaPG = 0.587 * green;
                    final double lumaPB = 0.114 * blue;

                    final double luminancePX = lumaPR + lumaPG + lumaPB;

                    boolean isDarkPX = luminancePX < 200;
                    if(darkerColors&&isDarkPX){
                        bmp.setPixel(x, y, toColor);
                    }else if (!darkerColors&&!isDarkPX){
                        bmp.setPixel(x, y, toColor);
                    }
                }
            }

        }

        return bmp;

    }

    public boolean takeFacePicture(int camIndex) {
        return resumeCamera(camIndex);
    }

    public void onError(String error) {
        Toast.makeText(this,error,Toast.LENGTH_LONG).show();
    }

    public void onCameraFrame(CameraData data) {
    }

    /**
     * Forces flash off, starts the decoder, then applies the chosen flash mode.
     */
    public boolean onPreviewStarted() {
        setFlashMode(getFLASH_OFF());
        startDecoderThread();
        setFlashMode(flashMode);
        return false;
    }


    /**
     * FMDrf calls this inside its synchronized block, with null when a frame has no face.
     */
    public void onFaceDetected(DetectedFace faceDetection){
        drawFace(faceDetection);
    }

    private int camFW = 0;
    private int camFH = 0;

    /**
     * -1 marks the overlay graphics as not yet built; they are then built once per process.
     */
    private static float strokeW = -1f;
    private static Paint paint = null;
    private static int highlightColor;

    private static TextPaint textPaint = null;

    private static Bitmap arrowUp = null ;

    @SuppressLint("UseCompatLoadingForDrawables")
    private void initOverlayGraphics(){
        if(strokeW == -1f) {
            strokeW = 2;

            float multiplier = getScreenDensity();

            strokeW *= multiplier;
            paint = new Paint();
            paint.setAntiAlias(true);
            paint.setStrokeWidth(strokeW);
            paint.setColor(Color.WHITE);
            paint.setStyle(Paint.Style.STROKE);

            highlightColor = getColor(R.color.sdk_primary_face);

            textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            if(PersonalCodeFaceMatcherOnline.getInstance().personalCodeColorLine != null)
                textPaint.setColor(Color.parseColor(PersonalCodeFaceMatcherOnline.getInstance().personalCodeColorLine));
            else
                textPaint.setColor(Color.BLACK);
            textPaint.setTextSize(35f * getScreenDensity());
            textPaint.setTextAlign(Paint.Align.CENTER);
            if(PersonalCodeFaceMatcherOnline.getInstance().personalCodeFont != null)
                textPaint.setTypeface(PersonalCodeFaceMatcherOnline.getInstance().personalCodeFont);


            if( PersonalCodeFaceMatcherOnline.getInstance().arrowColor == Integer.MIN_VALUE )
                arrowUp = changeColor(drawableToBitmap(this.getDrawable(R.drawable.ic_arrow_up)),true,getColor(R.color.sdk_primary_face));
            else
                arrowUp = changeColor(drawableToBitmap(this.getDrawable(R.drawable.ic_arrow_up)),true,PersonalCodeFaceMatcherOnline.getInstance().arrowColor);


        }
    }

    /**
     * Hex colour string. Without alpha the top byte is masked off, so 0xFF112233 gives #112233,
     * while with alpha it gives #ff112233.
     */
    private String getColorResource(int resource,boolean hasAlpha){
        if(hasAlpha)
            return "#" + Integer.toHexString(ContextCompat.getColor(this, resource));
        else
            return "#" + Integer.toHexString(ContextCompat.getColor(this, resource) & 0xffffff);

    }

    /**
     * Draws the drawable at its intrinsic size into a new ARGB_8888 bitmap and returns null on
     * OutOfMemoryError, which changeColor tolerates.
     */
    static Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap bitmap;
        try {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        }catch (OutOfMemoryError e){
            bitmap = null;
        }

        return bitmap;
    }





    /**
     * Cached once per process; -1 means not yet read.
     */
    private static float screenDensity = -1;
    private float getScreenDensity(){

        if(screenDensity!=-1)
            return screenDensity;

        DisplayMetrics metrics = this.getResources().getDisplayMetrics();

        screenDensity = metrics.density;

        return screenDensity ;
    }

    /**
     * Runs only while the camera is resumed. Each call builds overlays on its own new thread and
     * posts the drawing back to the UI thread.
     */
    private synchronized void drawFace(DetectedFace detectedFace) {
        if (isCameraResumed()) {

            initOverlayGraphics();

            new Thread(() -> {

                float spacing = strokeW * 2f;
                // List of overlays to render.
                Overlays overlays = new Overlays();
                Point previewSize = Overlay.Companion.getPreviewSize();
                // Without a preview size this frame draws nothing.
                if(previewSize == null)return;
                Point center = null;
                // Each frame's thread keeps its own text, so overlapping threads don't mix them.
                String instructionText = "Enfoca el rostro";
                // A null detection, or a position other than the three listed, keeps the default
                // prompt.
                if (detectedFace != null) {
                    DetectedFace.FacePosition pos = detectedFace.checkFacePosition(false);
                    if (pos == DetectedFace.FacePosition.OK) {
                        instructionText = "Quieto";
                    } else if (pos == DetectedFace.FacePosition.TOO_FAR) {
                        instructionText = "Acércate";
                    } else if (pos == DetectedFace.FacePosition.TOO_CLOSE) {
                        instructionText = "Aléjate";
                    }
                }
                //Create center.
                float multiplier = 0.3f;
                // The oval's horizontal radius is 30% of the preview width, centred on the
                // preview. A 1080x1920 preview gives radius 324 at (540,960).
                float radius = previewSize.x * multiplier;
                center = new Point(previewSize.x / 2, (int) (previewSize.y * 0.5f));

                Overlay overlay = new Overlay(this, paint, highlightColor, 0, 0, center, radius, true, false);

                overlays.addOverlay(overlay);

                measureText(textPaint, instructionText);
                // The text y is half the height above the oval top, after subtracting spacing
                // times the density.
                PointF textCoordinates = new PointF(center.x, (center.y - (radius * overlay.getOvalMultiplier() ) - (spacing * getScreenDensity()))/2);
                Overlay instruction = new Overlay(this, textPaint, instructionText, textCoordinates, false);
                overlays.addOverlay(instruction);


                if (detectedFace != null && detectedFace.getFace() != null) {

                    Face faceCoordinates = detectedFace.getFace();
                    RectF boundingBox = faceCoordinates.getBoundingBox();
                    PointF faceCenter = new PointF(boundingBox.centerX(), boundingBox.centerY());


                    // The arrow is drawn only when the face is not centred.
                    if (!detectedFace.isCentered()) {
                        PointF srcCenter = detectedFace.getImageCenter(detectedFace.getOriSrc());
                        // Angle from the face to the image centre, plus 90 degrees so that 0 means
                        // up. A face directly below the centre gives atan2 -90, so 0 degrees and
                        // an up arrow. A face left of the centre gives 90, an arrow pointing
                        // right.
                        double oAngle = Math.atan2(srcCenter.y - faceCenter.y, srcCenter.x - faceCenter.x);
                        float angle = (float) Math.toDegrees(oAngle + Math.PI / 2);

                        // Normalizes the angle into 0 to 360.
                        if (angle < 0) {
                            angle += 360;
                        }

                        Matrix matrix = new Matrix();

                        matrix.postRotate(angle);
                        Bitmap arrow = Bitmap.createBitmap(arrowUp);
                        // Rotation can enlarge the bitmap, because the rotated image needs a
                        // bigger bounding box.
                        arrow = Bitmap.createBitmap(arrow, 0, 0, arrowUp.getWidth(), arrowUp.getHeight(), matrix, false);

                        PointF arrowCoor = new PointF();
                        float arrowDistance = 1.1f;

                        // Places the arrow on an ellipse 1.1 times the oval. Angle 0 puts it above
                        // the centre at 1.1 times radius times the oval multiplier; angle 90 puts
                        // it to the right at 1.1 times the radius.
                        arrowCoor.x = center.x + (float) (radius * arrowDistance * Math.sin(2 * Math.PI * angle / 360));
                        arrowCoor.y = center.y - (float) ((radius * overlay.getOvalMultiplier()) * arrowDistance * Math.cos(2 * Math.PI * angle / 360));

                        Overlay arrowOverlay = new Overlay(this, paint, arrow, arrowCoor, false);

                        overlays.addOverlay(arrowOverlay);

                    }
                }
                // Update the overlays in the UI thread.
                runOnUiThread(
                        () ->
                        {
                            drawOverlays(overlays);
                            /*fades out the preview starter view.*/
                            if(previewStarter.getAlpha() == 1) {
                                ObjectAnimator animationCamera = ObjectAnimator.ofFloat(previewStarter, View.ALPHA, 1f, 0f);
                                animationCamera.setDuration(500);
                                animationCamera.start();
                            }
                        });
            }).start();

        }
    }

    /**
     * time is in milliseconds.
     */
    public void vibrate(int time){
        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        //deprecated in API 26
        v.vibrate(time);
    }


    private static float pointsDistance(Point point, Point point1) {
        return (float) Math.abs(Math.sqrt(Math.pow(point1.x - point.x, 2) + Math.pow(point1.y - point.y, 2)));
    }

    /**
     * Text bounds the paint would give when drawing cText.
     */
    public static Rect measureText(Paint cPaint, String cText)
    {
        // Ask the paint for the bounding rect if it were to draw this
        // text.
        Rect cBounds = new Rect();
        cPaint.getTextBounds(cText, 0, cText.length(), cBounds);
        return cBounds;
    }



    /**
     * Denials of the camera request, counted over the screen's life.
     */
    private int rejectedCount  = 0;

    private static final int REQUEST_CAMERA = 1;

    /**
     * For the camera request, an empty result, as when the dialog is cancelled, counts as a
     * denial, and capture always runs again. Other requests go to super only when denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Check requirements.
        if (rejected) { return; }

        if (requestCode == REQUEST_CAMERA && (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)){
            rejectedCount++;
        }

        if (requestCode == REQUEST_CAMERA) {
            capture();
        } else if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private boolean hasCameraPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    void setScreenBrightnessToOriginal(){
        // BRIGHTNESS_OVERRIDE_NONE returns control to the system brightness.
        setScreenBrightness(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE);
    }

    /**
     * Window attributes are changed on the UI thread. The value is 0 to 1, or
     * BRIGHTNESS_OVERRIDE_NONE.
     */
    void setScreenBrightness(float brightness){
        runOnUiThread(() -> {
            WindowManager.LayoutParams layout = getWindow().getAttributes();
            layout.screenBrightness = brightness;
            getWindow().setAttributes(layout);
        });
    }

    /**
     * FMDrf calls this when the capture fires.
     */
    void stop() {
        pauseCamera();
    }

}
