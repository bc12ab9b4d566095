/*
 * Callbacks through which face capture reports an opened screen, a captured face image, and
 * completion with status, message and similarity.
 */
package com.cytedor;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.ViewGroup;

public interface FaceMatcherListener {

    void onFinished(Activity activity,int status, String message, float similitude);
    void onOpened(Activity activity,ViewGroup root);
    void onCaptured(Activity activity,Bitmap faceImage);



}
