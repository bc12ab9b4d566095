/*
 * Compares two face images through a remote HTTP service and reports the result to a
 * FaceMatcherListener. One shared instance, made by getInstance, keeps the service URL and token,
 * the listener, the app's application ID read from its BuildConfig, and display options. capture
 * and captureAndMatch store the face to compare in an FMDrf, set capturing and open
 * FMFaceCaptureActivity. matchFaces checks that each bitmap holds a detectable face, shrinks both,
 * encodes them as Base64 PNG and posts them with device data. Each failure or reply seen in
 * matchFaces ends in an onFinished call, then hides the processing overlay and closes a capture
 * activity.
 */
package com.cytedor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.os.Build;
import android.util.Base64;
import android.widget.Toast;

import androidx.annotation.NonNull;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PersonalCodeFaceMatcherOnline {
    /**
     * Set by the first successful getInstance call and never replaced in this class.
     */
    private static PersonalCodeFaceMatcherOnline mInstance;

    public String faceMatcherURL, faceMatcherToken;

    Activity fromActivity;
    FMDrf drf;
    private final String appBundle;
    API api;
    /**
     * Set by capture and captureAndMatch, and cleared only once matchFaces has found faces in both
     * images, so a failed detection leaves it set.
     */
    boolean capturing = false;
    FaceMatcherListener mListener;

    Activity currentActivity;
    /**
     * Black background for addMargin, built on its first call and reused afterwards.
     */
    private Bitmap black;
    private static String an;
    private static File fd;

    public int loadingGifResource;
    public String msgLoading;

    public String personalCodeColorLine;
    public Typeface personalCodeFont;
    public float defaultZoom;
    public boolean changeFlashEnabled;
    public boolean autoFlashEnabled;
    public int defaultFlashMode;
    public Bitmap imgFlashOn, imgFlashOff, imgFlashAuto;
    public int defaultCamera;
    public boolean changeCameraEnabled;
    public Bitmap imgTurnCamera;
    public int arrowColor;
    public Bitmap imgClose;

    /**
     * Display defaults come first; the application ID is resolved last, so a failed BuildConfig
     * lookup throws out of getInstance.
     */
    private PersonalCodeFaceMatcherOnline(Activity activity, FaceMatcherListener mListener) throws Exception {
        loadingGifResource = Integer.MIN_VALUE;
        msgLoading = "Procesando...";
        personalCodeColorLine = null;
        personalCodeFont = null;
        defaultZoom = 1.0f;
        changeFlashEnabled = true;
        autoFlashEnabled = false;
        defaultFlashMode = -1;
        imgFlashOn = null;
        imgFlashOff = null;
        imgFlashAuto = null;
        defaultCamera = 1;
        changeCameraEnabled = true;
        imgTurnCamera = null;
        arrowColor = Integer.MIN_VALUE;
        imgClose = null;
        faceMatcherURL = "";
        faceMatcherToken = "";

        fromActivity = activity;
        this.mListener = mListener;
        // Because this can throw before mInstance is assigned, a failed lookup leaves mInstance
        // null and a later getInstance call tries again.
        this.appBundle = getAppBundle(activity);
    }

    private static void toast(Activity activity, String msg) {
        // Posts to the UI thread so it can be called from a background thread.
        activity.runOnUiThread(() -> Toast.makeText(activity, msg, Toast.LENGTH_LONG).show());
    }

    /**
     * The arguments matter only on the first call; later calls return the existing instance with
     * its first activity and listener, so a different listener passed later is ignored.
     */
    public static PersonalCodeFaceMatcherOnline getInstance(Activity activity, FaceMatcherListener mListener) throws Exception {
        if (mInstance == null) {
            mInstance = new PersonalCodeFaceMatcherOnline(activity, mListener);
        }
        return mInstance;
    }

    static PersonalCodeFaceMatcherOnline getInstance() {
        return mInstance;
    }

    /**
     * Creates the FMDrf holder on first use or clears its face to match, records the caller and
     * sets capturing before starting FMFaceCaptureActivity; with killThisActivity the caller
     * finishes right after the start request.
     */
    public void capture(Activity activity, boolean killThisActivity) {
        if (drf == null) drf = new FMDrf(null);
        else drf.setFaceToMatch(null);
        this.fromActivity = activity;
        capturing = true;
        activity.startActivity(new Intent(activity, FMFaceCaptureActivity.class));
        if (killThisActivity) activity.finish();
    }

    /**
     * Same flow as capture, except the holder keeps faceToMatch.
     */
    public void captureAndMatch(Activity activity, boolean killThisActivity, Bitmap faceToMatch) {
        if (drf == null) drf = new FMDrf(faceToMatch);
        else {
            drf.setFaceToMatch(faceToMatch);
        }
        capturing = true;
        this.fromActivity = activity;
        activity.startActivity(new Intent(activity, FMFaceCaptureActivity.class));
        if (killThisActivity) activity.finish();
    }

    public void matchFaces(Activity activity, Bitmap face1, Bitmap face2) {
        // 200 caps the shorter side of each image before upload; see reduceImage.
        matchFaces(activity, face1, face2, 200);
    }

    public void matchFaces(Activity activity, Bitmap face1, Bitmap face2, int dimMax) {
        if (api == null) api = new API();
        float convH = .2f;
        float convW = .2f;
        // The margin added on each side is this share of the image width, applied to height as
        // well.
        float widthMarginPct = .25f;

        SDKGlobal.Companion.showProcessing(activity, msgLoading, true, false, loadingGifResource, personalCodeFont);

        // Only the count of detected faces is read; the list is overwritten by the next detection.
        List<Face> faces = SDKGlobal.Companion.detectFaces(activity, face1, convW, convH);
        if (faces.size() == 0) {
            // Retry detection with a black border around the image
            Bitmap faceMat = addMargin(face1, widthMarginPct);
            faces = SDKGlobal.Companion.detectFaces(activity, faceMat, convW, convH);

            if (faces.size() == 0) {
                String message = "Face not found in parameter face1";
                // Status 130 marks no face in face1, 131 no face in face2, and 120 a JSON or
                // request error; similarity is -1 in each of these cases.
                mListener.onFinished(activity, 130, message, -1f);

                SDKGlobal.Companion.showProcessing(activity, "", false, false, Integer.MIN_VALUE, null);
                // Closes the activity only when its local class name marks it as a capture screen,
                // so a caller's own activity stays open.
                if (activity.getLocalClassName().contains("FaceCaptureActivity"))
                    activity.finish();
                return;
            }
        }

        faces = SDKGlobal.Companion.detectFaces(activity, face2, convW, convH);
        if (faces.size() == 0) {
            Bitmap faceMat = addMargin(face2, widthMarginPct);
            faces = SDKGlobal.Companion.detectFaces(activity, faceMat, convW, convH);

            if (faces.size() == 0) {
                String message = "Face not found in parameter face2";
                mListener.onFinished(activity, 131, message, -1f);

                SDKGlobal.Companion.showProcessing(activity, "", false, false, Integer.MIN_VALUE, null);
                if (activity.getLocalClassName().contains("FaceCaptureActivity"))
                    activity.finish();
                return;
            }
        }

        // Fires only for a match started by capture or captureAndMatch, before the upload, and
        // hands over face2 at full size because reduction happens afterwards.
        if (capturing) mListener.onCaptured(activity, face2);
        capturing = false;

        JSONObject jsonObject = new JSONObject();
        String manufacturer, model, so, versionSO, appBundle;
        String strFace1 = "", strFace2 = "";

        // Reduction follows detection, so detection always sees the full-size bitmaps.
        face1 = reduceImage(face1, dimMax);
        face2 = reduceImage(face2, dimMax);

        strFace1 = bitmapToString(face1);
        strFace2 = bitmapToString(face2);
        try {
            manufacturer = getManufacturer();
            model = getModel();
            so = "Android";
            versionSO = String.valueOf(androidVersion());
            // Reads the ID cached by the constructor; the local variable shadows the field of the
            // same name.
            appBundle = getAppBundle();

            JSONObject deviceData = new JSONObject();
            deviceData.put("appBundle", appBundle);
            deviceData.put("manufacturer", manufacturer);
            deviceData.put("model", model);
            deviceData.put("so", so);
            deviceData.put("versionSO", versionSO);

            jsonObject.put("face1", strFace1);
            jsonObject.put("face2", strFace2);
            jsonObject.put("token", faceMatcherToken);
            jsonObject.put("deviceData", deviceData);

            // Both callbacks notify the listener first, then hide the overlay and close a capture
            // activity.
            api.postRequest(activity, this.faceMatcherURL, jsonObject, new API.HttpListener() {
                @Override
                public void onResponse(@NonNull JSONObject response) {
                    try {
                        // A reply missing status, description or similarity, or holding one of the
                        // wrong type, lands in the catch and reports 120 with the JSON error
                        // message.
                        mListener.onFinished(activity, response.getInt("status"), response.getString("description"), (float) response.getDouble("similarity"));
                    } catch (JSONException e) {
                        mListener.onFinished(activity, 120, e.getMessage(), -1f);
                    }

                    SDKGlobal.Companion.showProcessing(activity, "", false, false, Integer.MIN_VALUE, null);
                    if (activity.getLocalClassName().contains("FaceCaptureActivity"))
                        activity.finish();
                }

                @Override
                public void onError(@NonNull String error) {
                    mListener.onFinished(activity, 120, error, -1f);

                    SDKGlobal.Companion.showProcessing(activity, "", false, false, Integer.MIN_VALUE, null);
                    if (activity.getLocalClassName().contains("FaceCaptureActivity"))
                        activity.finish();
                }
            }, 3);
        } catch (JSONException e) {
            // Only the put calls can throw here, so this path reports before any request is sent.
            mListener.onFinished(activity, 120, e.getMessage(), -1f);

            SDKGlobal.Companion.showProcessing(activity, "", false, false, Integer.MIN_VALUE, null);
            if (activity.getLocalClassName().contains("FaceCaptureActivity"))
                activity.finish();
        }
    }

    private Bitmap addMargin(Bitmap image, float widthMarginPct) {
        int w = image.getWidth();
        int h = image.getHeight();

        // The margin comes from the width only. Example: a 400x300 image with 0.25 gives margin
        // 100, a 600x500 result, and the image drawn at (100, 100).
        int margin = (int) (w * widthMarginPct);
        int m = margin * 2;

        Bitmap res = Bitmap.createBitmap(w + m, h + m, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(res);

        // The copy takes its size from the first result and is kept, so later calls reuse a bitmap
        // sized for the first image.
        if (black == null) {
            black = Bitmap.createBitmap(res);
            int[] pixels = new int[black.getWidth() * black.getHeight()];
            Arrays.fill(pixels, Color.BLACK);
            black.setPixels(pixels, 0, black.getWidth(), 0, 0, black.getWidth(), black.getHeight());
        }

        // Drawn first as background; the image then covers the centre, leaving a black frame of
        // the margin width.
        canvas.drawBitmap(black, 0, 0, null);
        canvas.drawBitmap(image, margin, margin, null);

        return res;
    }

    private String getManufacturer() {
        return Build.MANUFACTURER;
    }

    private String getModel() {
        return Build.MODEL;
    }

    private int androidVersion() {
        return Build.VERSION.SDK_INT;
    }

    private String getAppBundle() {
        return this.appBundle;
    }

    /**
     * An activity outside the app's package contributes its own package; one inside it, or in a
     * subpackage of it, falls back to the package name. For example, MainActivity in
     * com.example.app or com.example.app.ui resolves com.example.app.BuildConfig. Failure surfaces
     * as an Exception from getInstance.
     */
    private String getAppBundle(Activity activity) throws Exception {
        String pkgN = activity.getLocalClassName();
        int ind = pkgN.lastIndexOf(".");
        if (ind > 0 && pkgN.equals(activity.getClass().getName())) pkgN = pkgN.substring(0, ind);
        else pkgN = activity.getPackageName();
        pkgN = pkgN + ".BuildConfig";
        try {
            Class<?> c = Class.forName(pkgN);
            Field f = c.getDeclaredField("APPLICATION_ID");
            // APPLICATION_ID is a static field, so the receiver passed to get is ignored.
            return (String) f.get(this);
        } catch (ClassNotFoundException | NoSuchFieldException e) {
            throw new Exception("The SDK could not find " + pkgN);
        }
    }

    /**
     * Scales so the shorter side equals size and keeps the aspect ratio. Example: 800x600 with
     * size 200 gives scale 1/3 and a bitmap of about 267x200; an image whose shorter side is at
     * most size keeps scale 0 and is returned as the same object.
     */
    private Bitmap reduceImage(Bitmap image, int size) {
        float scale = 0f;
        int min = image.getWidth() < image.getHeight() ? image.getWidth() : image.getHeight();
        if (min > size) scale = (float) size / min;

        if (scale > 0) {
            Matrix matrix = new Matrix();
            matrix.postScale(scale, scale);
            image = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix, false);
        }

        return image;
    }

    protected Bitmap stringToBitmap(String string) {
        // Base64.DEFAULT matches bytesToString. If the bytes are not a decodable image,
        // BitmapFactory returns null.
        byte[] decodedBytes = Base64.decode(string, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
    }

    /**
     * PNG is lossless, so the quality value 100 has no effect; a null bitmap yields null.
     */
    protected byte[] bitmapBytes(Bitmap bitmap) {
        if (bitmap != null) {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);

            return byteArrayOutputStream.toByteArray();
        }
        return null;
    }

    protected String bytesToString(byte[] bytes) {
        // DEFAULT wraps the output in lines, which the decoder in stringToBitmap accepts.
        return Base64.encodeToString(bytes, Base64.DEFAULT);
    }

    protected String bitmapToString(Bitmap bitmap) {
        byte[] byteArray = bitmapBytes(bitmap);

        // A null bitmap becomes an empty string, and that empty value is what goes into the
        // request body.
        if (byteArray == null) return "";

        return bytesToString(byteArray);
    }

    private static InputStream getProcessIS(Process process) {
        return process.getInputStream();

    }

    private static void destroyProcess(Process process) {
        process.destroy();
    }
}
