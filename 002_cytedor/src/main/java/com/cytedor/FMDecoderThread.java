/*
 * Loops over camera frames: each one is tagged with the current crop rectangle and posted to a
 * background HandlerThread. That thread passes the frame to drf.setNewFrame and only then requests
 * the next shot. start must run before frames arrive because it creates the handler. stop clears
 * running, so late callbacks and queued decodes return early, then quits the looper. The capture
 * screen is looked up through the matcher singleton's currentActivity each time, so requests stop
 * once another activity is current.
 */
package com.cytedor;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Handler;
import android.os.HandlerThread;

/**
 * Asks the capture screen for one frame at a time and hands each, cropped, to the matcher's FMDrf
 * on its own thread, then asks for the next.
 */
class FMDecoderThread {

    private HandlerThread thread;
    private Handler handler;
    private Rect cropRect;
    /**
     * Volatile because it is written by start and stop and read on the decode thread.
     */
    private volatile boolean running = false;

    private final CameraListener frameListener = new CameraListener() {
        @Override
        public void onCameraFrame(CameraData data) {
            if (!running) return;
            data.setCropRect(cropRect);
            handler.post(() -> decode(data));
        }

        @Override
        public boolean onPreviewStarted() {
            return false;
        }

        @Override
        public void onError(String error) {
            Activity activity = PersonalCodeFaceMatcherOnline.getInstance().currentActivity;
            if (activity instanceof FMFaceCaptureActivity) ((FMFaceCaptureActivity) activity).onError(error);
        }
    };

    void setCropRect(Rect cropRect) {
        this.cropRect = cropRect;
    }

    void start() {
        thread = new HandlerThread("FMDecoderThread");
        thread.start();
        handler = new Handler(thread.getLooper());
        running = true;
        requestNextFrame();
    }

    void stop() {
        running = false;
        if (thread != null) thread.quit();
    }

    private void decode(CameraData data) {
        if (!running) return;
        PersonalCodeFaceMatcherOnline.getInstance().drf.setNewFrame(data);
        requestNextFrame();
    }

    private void requestNextFrame() {
        Activity activity = PersonalCodeFaceMatcherOnline.getInstance().currentActivity;
        if (running && activity instanceof FMFaceCaptureActivity) ((FMFaceCaptureActivity) activity).requestShot(frameListener);
    }
}
