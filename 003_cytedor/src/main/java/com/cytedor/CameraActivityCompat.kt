/*
 * Keeps one android.hardware.Camera open for an activity and shows it in the preview that
 * initializeContent builds during onCreate. The camera and the surface can become ready in either
 * order: resumeCamera starts the preview if the surface already exists, and surfaceCreated starts
 * it if the camera is already open. startPreview then reports onPreviewStarted. Flash and zoom
 * live in fields and are pushed through applyParameters on every open and every change. Frames are
 * taken one at a time, because requestCameraShot arms a one-shot callback and onPreviewFrame hands
 * that frame to the stored listener. onPause releases the camera, and this class has no onResume,
 * so reopening needs another resumeCamera call.
 */
package com.cytedor

import android.app.Activity
import android.graphics.Rect
import android.hardware.Camera
import android.os.Bundle
import android.view.SurfaceHolder
import android.view.View

/**
 * An activity around android.hardware.Camera: it opens a camera into the DecoratedCameraPreview
 * that initializeContent returns, and tells the activity, its CameraListener, when the preview
 * runs.
 */
@Suppress("DEPRECATION", "PropertyName")
abstract class CameraActivityCompat : Activity(), SurfaceHolder.Callback, Camera.PreviewCallback {

    /**
     * The flash field starts at this value, so a newly opened camera gets FLASH_MODE_OFF wherever
     * the camera lists it.
     */
    val FLASH_OFF = 0

    private var preview: DecoratedCameraPreview? = null
    private var camera: Camera? = null
    /**
     * Copied from CameraInfo when the camera opens and stamped on every CameraData, so that
     * getBitmap can turn the frame upright.
     */
    private var cameraOrientation = 0
    private var surfaceReady = false
    /**
     * Lets surfaceCreated skip a second startPreview while a preview already runs.
     */
    private var previewActive = false
    private var zoom = 1f
    private var flash = FLASH_OFF

    /**
     * Set by requestCameraShot and cleared when a frame is delivered or the camera is released, so
     * each request yields at most one onCameraFrame.
     */
    @Volatile
    private var shotListener: CameraListener? = null

    /**
     * Sets the content view and returns the preview that the camera shows in.
     */
    abstract fun initializeContent(): DecoratedCameraPreview

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        preview = initializeContent()
        // Without this registration surfaceCreated never reaches the activity, and the preview
        // would start only if the surface already existed.
        preview!!.surfaceView.holder.addCallback(this)
    }

    override fun onPause() {
        super.onPause()
        pauseCamera()
    }

    /**
     * Opens camera camIndex; the preview starts once its surface exists.
     */
    open fun resumeCamera(camIndex: Int): Boolean {
        // An open camera is kept as it is; changeCamera releases first so that the camera can be
        // switched.
        if (camera != null) return true
        try {
            // A RuntimeException from opening the camera or reading its info is caught below, and
            // the method returns false after onError.
            camera = Camera.open(camIndex)
            val info = Camera.CameraInfo()
            Camera.getCameraInfo(camIndex, info)
            cameraOrientation = info.orientation
        } catch (e: RuntimeException) {
            camera = null
            (this as CameraListener).onError(e.message ?: "The camera $camIndex can't be opened")
            return false
        }
        // Reapplies the stored flash and zoom, so these settings carry over after pauseCamera and
        // changeCamera.
        applyParameters()
        // If the surface does not exist yet, surfaceCreated starts the preview later.
        if (surfaceReady) startPreview()
        return true
    }

    open fun pauseCamera() {
        releaseCamera()
    }

    open fun changeCamera(camIndex: Int) {
        releaseCamera()
        // Without the release, resumeCamera would return at its camera != null check and keep the
        // old camera.
        resumeCamera(camIndex)
    }

    /**
     * 0 off, 1 torch, 2 auto, each only where the camera lists it.
     */
    open fun setFlashMode(flashMode: Int) {
        // Stored even when no camera is open and applied on the next open; values other than 0, 1
        // and 2 leave the camera's mode unchanged.
        flash = flashMode
        applyParameters()
    }

    fun setZoom(zoom: Float) {
        this.zoom = zoom
        applyParameters()
    }

    fun isPreviewActive(): Boolean = previewActive

    fun isCameraResumed(): Boolean = camera != null

    /**
     * The whole frame, in frame pixels.
     */
    fun getPreviewFramingRect(): Rect {
        // Call only while a camera is open, or camera!! throws; a 640x480 preview gives Rect(0, 0,
        // 640, 480).
        val size = camera!!.parameters.previewSize
        return Rect(0, 0, size.width, size.height)
    }

    /**
     * The next preview frame goes to listener.onCameraFrame.
     */
    fun requestCameraShot(listener: CameraListener) {
        shotListener = listener
        // With no camera open the listener is stored but no frame is requested.
        camera?.setOneShotPreviewCallback(this)
    }

    fun drawOverlays(overlays: Overlays) {
        preview?.drawOverlays(overlays)
    }

    override fun onPreviewFrame(data: ByteArray, cam: Camera) {
        val listener = shotListener ?: return
        // Cleared before the call, so a listener that calls requestCameraShot from inside
        // onCameraFrame arms the next shot instead of having it erased.
        shotListener = null
        val size = cam.parameters.previewSize
        listener.onCameraFrame(CameraData(data, size.width, size.height, cameraOrientation))
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        surfaceReady = true
        // Starts the preview only if resumeCamera has already opened the camera.
        if (camera != null && !previewActive) startPreview()
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        surfaceReady = false
    }

    private fun startPreview() {
        val camera = camera ?: return
        camera.setPreviewDisplay(preview!!.surfaceView.holder)
        camera.startPreview()
        previewActive = true
        // The preview becomes visible only once the camera streams into it.
        preview!!.visibility = View.VISIBLE
        (this as CameraListener).onPreviewStarted()
    }

    private fun releaseCamera() {
        val camera = camera ?: return
        // The field is nulled first, so any later call returns at the guard; callbacks are
        // detached before the camera stops and is released.
        this.camera = null
        previewActive = false
        shotListener = null
        camera.setOneShotPreviewCallback(null)
        camera.stopPreview()
        camera.release()
    }

    private fun applyParameters() {
        val camera = camera ?: return
        // The parameters are edited as one copy and written back whole at the end.
        val parameters = camera.parameters
        val mode = when (flash) {
            FLASH_OFF -> Camera.Parameters.FLASH_MODE_OFF
            1 -> Camera.Parameters.FLASH_MODE_TORCH
            2 -> Camera.Parameters.FLASH_MODE_AUTO
            else -> null
        }
        // A camera with no flash reports null modes, and then the flash setting is left alone.
        if (mode != null && parameters.supportedFlashModes?.contains(mode) == true) parameters.flashMode = mode
        // With zoomRatios [100, 150, 200] and zoom 1.7, the limit 170 picks index 1 (ratio 150);
        // zoom 0.5 matches nothing, and the resulting -1 is raised to index 0.
        if (parameters.isZoomSupported) {
            // The largest zoom step that doesn't pass the zoom asked for; ratios are in hundredths.
            parameters.zoom = parameters.zoomRatios.indexOfLast { it <= zoom * 100 }.coerceAtLeast(0)
        }
        camera.parameters = parameters
    }
}
