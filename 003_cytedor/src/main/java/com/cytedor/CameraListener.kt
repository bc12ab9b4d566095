/*
 * Callbacks for CameraActivityCompat: shot frames, preview start, and errors when opening the
 * camera.
 */
package com.cytedor

interface CameraListener {
    fun onCameraFrame(data: CameraData)

    /**
     * Called once the camera preview runs.
     */
    fun onPreviewStarted(): Boolean

    fun onError(error: String)
}
