/*
 * Turns camera frames into a one-time face capture. Each frame is searched for faces, and the best
 * face is wrapped in a DetectedFace and passed to the capture activity for drawing. Once the face
 * has stayed in the OK position and stable for a full second, the code fires once. With no
 * reference face it hands the image to the listener's onCaptured; otherwise it calls matchFaces
 * against the reference. startTime, responded, lastDistance and lastFaceCoor carry state from
 * frame to frame, and resetResults re-arms the one-shot response.
 */
package com.cytedor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Log;

import java.util.List;

@SuppressLint("NewApi")
class FMDrf {

    /**
     * A null reference face selects registration mode in setNewFrame; a bitmap selects matching
     * mode.
     */
    public FMDrf(Bitmap faceToMatch){
        this.faceToMatch = faceToMatch;
    }

    private Bitmap faceToMatch = null;

    /**
     * Resets first, so a new reference can trigger another response even after one has already
     * fired.
     */
    void setFaceToMatch(Bitmap faceToMatch) {
        resetResults();
        this.faceToMatch = faceToMatch;
    }

    private boolean processing = false;
    /**
     * -1 means no OK-and-stable run is being timed.
     */
    private long startTime = -1;
    /**
     * One-shot flag: once true, no later frame calls the listener or matchFaces until
     * resetResults.
     */
    private boolean responded = false;

    public void setNewFrame(CameraData cameraData) {
        // If the current activity is not an FMFaceCaptureActivity, the cast throws
        // ClassCastException, which is logged, and the frame is dropped.
        Activity activity = PersonalCodeFaceMatcherOnline.getInstance().currentActivity;
        if(activity == null)return;

        FMFaceCaptureActivity faceActivity = null;
        try {
            faceActivity = (FMFaceCaptureActivity) activity;
        }catch(RuntimeException runE){
            Log.e("FMDrf TAG", "setNewFrame: ", runE );
        }
        if(faceActivity == null)return;
        // Serializes frames, so the timing and stability fields are read and written by one frame
        // at a time.
        synchronized (this) {
            Bitmap oriFrame = cameraData.getBitmap();
            if(oriFrame == null)return;
            // Works on a mutable ARGB_8888 copy rather than the bitmap held by cameraData; a null
            // copy drops the frame.
            oriFrame = oriFrame.copy(Bitmap.Config.ARGB_8888, true);
            if(oriFrame == null)return;
            if(processing)return;
            processing = true;
            List<Face> faces = SDKGlobal.Companion.detectFaces(activity, oriFrame, 0.2f, 0.0f);

            processing = false;

            // With no face the activity gets null and shows its default prompt, and startTime is
            // left as it was.
            if (faces.size() == 0) {
                faceActivity.onFaceDetected(null);
                return;
            }
            Face bestFace = SDKGlobal.Companion.filterBestFace(faces);
            // Receives the lastDistance from earlier frames, because isStableFace updates it only
            // afterwards.
            DetectedFace faceDetection = new DetectedFace(oriFrame, bestFace, lastDistance);

            // isStableFace runs only when the position is OK, so lastDistance and lastFaceCoor
            // change only on OK frames.
            if(faceDetection.checkFacePosition(false) == DetectedFace.FacePosition.OK && isStableFace(bestFace.getBoundingBox())) {
                if (startTime == -1) {
                    startTime = System.currentTimeMillis();
                } else {
                    long now = System.currentTimeMillis();
                    // For example, with the run starting at t=0, a frame at 600 ms gives 400 and
                    // waits, while a frame at 1050 ms gives -50 and fires.
                    long timeToWait = 1000 - (now - startTime);

                    if (timeToWait <= 0) {
                        startTime = -1;

                        if (!responded) {

                            // Set before the callbacks, so frames that arrive later cannot fire a
                            // second time.
                            responded = true;

                            faceActivity.stop();

                            if(faceToMatch == null ){
                                //Modo para registro
                                PersonalCodeFaceMatcherOnline.getInstance().mListener.onCaptured(activity,faceDetection.getOriSrc());
                                // Only registration mode closes the screen here.
                                faceActivity.finish();
                            }else {
                                //Modo para matcheo
                                PersonalCodeFaceMatcherOnline.getInstance().matchFaces(activity, faceToMatch, faceDetection.getOriSrc());
                            }

                        }
                    }
                }

            }else {
                // Any frame that is not OK or not stable restarts the one-second count.
                startTime = -1;
            }
            // Every frame with a face reaches the overlay, including the frame that fired.
            faceActivity.onFaceDetected(faceDetection);
        }
    }

    /**
     * Leaves startTime and lastFaceCoor as they are.
     */
    public void resetResults(){
        processing = false;
        responded = false;
        lastDistance = distanceInit;
    }

    /**
     * Starts far above the threshold of 50, so stability needs several motionless frames.
     */
    private final float distanceInit = 300f;
    private float lastDistance = distanceInit;

    private RectF lastFaceCoor = null;

    /**
     * Euclidean distance between box centres, where right minus half the width is the centre x.
     * Boxes (0,0,100,100) and (30,40,130,140) have centres (50,50) and (80,90), giving 50.
     */
    private static float pointsDistance(RectF box, RectF box1) {
        PointF center = new PointF(box.right - (box.right - box.left) / 2, box.bottom - (box.bottom - box.top) / 2);
        PointF center1 = new PointF(box1.right - (box1.right - box1.left) / 2, box1.bottom - (box1.bottom - box1.top) / 2);
        return (float) Math.abs(Math.sqrt(Math.pow(center1.x - center.x, 2) + Math.pow(center1.y - center.y, 2)));
    }

    /**
     * The first call after construction only stores the box, so it reports stable only if
     * lastDistance is already below 50.
     */
    private boolean isStableFace(RectF faceBox) {
        if (lastFaceCoor != null) {

            float dist = pointsDistance(faceBox, lastFaceCoor);
            // The mean of L and d. Starting from 300 with a motionless face: 150, then 75, then
            // 37.5, which is below 50. A jump of d = 90 when L = 10 gives 50, which is not stable.
            lastDistance = Math.abs((lastDistance + dist) / 2);
        }

        lastFaceCoor = faceBox;

        return lastDistance < 50;
    }

}
