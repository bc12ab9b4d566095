/*
 * Holds process-wide UI state for the SDK: the current activity, a handler and one processing
 * dialog shared by two dialog styles, plus helpers for folders, images and faces. changeActivity
 * (through init) must run first, because the progress loop and bitmapToDrawable dereference
 * currentActivity and appHandler with !!. runProgress starts a self-rescheduling loop in which
 * nextProgress adds a random step and posts itself again after a random delay. Each tick redraws
 * the reusable HFR dialog until a random limit is reached, and endProgress then jumps the bar to
 * 100. The face helpers create one detector lazily and pick the highest-scoring face.
 */
package com.cytedor

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Handler
import android.text.Html
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.Window
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import java.io.File
import java.util.Random
import org.json.JSONException
import org.json.JSONObject
import pl.droidsonroids.gif.GifDrawable
import pl.droidsonroids.gif.GifImageView

open class SDKGlobal {

    companion object {
        /**
         * One shared generator drives both the random stop limit and the per-tick step and delay.
         */
        private val rand = Random()
        var currentActivity: Activity? = null
        var context: Context? = null
        var appHandler: Handler? = null
        var processingDialog: AlertDialog? = null

        var view: View? = null
        var titleMsg: TextView? = null
        var imageViewBitmap: ImageView? = null
        var progressBar: ProgressBar? = null
        var imgPx: Bitmap? = null
        var imageMem: Bitmap? = null
        var textProgress: String? = null

        /**
         * Random stop value for the loop; with the default minLimit of 85, nextInt(15) + 85 gives
         * 85 to 99.
         */
        private var limit = 0
        private var progress = 0
        /**
         * Delay range in milliseconds; nextInt(max - min) + min yields min to max - 1, so max must
         * exceed min or nextInt throws IllegalArgumentException.
         */
        private var minUptime = 1000
        private var maxUptime = 3000
        private var minLimit = 85
        private var minStep = 1
        private var maxStep = 7
        /**
         * Last progress value not above 100; this, not progress, is what the dialog shows.
         */
        private var progressState = 0

        var loadingColorProgress = Int.MIN_VALUE

        /**
         * One Runnable instance, so every delayed tick posts the same object and runs
         * nextProgress.
         */
        private val updateProgress = Runnable { nextProgress() }

        /**
         * Created on the first detectFaces call and reused afterwards.
         */
        private var faceDetector: BlazeFace? = null


        /**
         * Handler() binds to the looper of the calling thread and is created only once, so the
         * first call decides which thread runs the progress ticks.
         */
        fun init(context: Activity) {
            this.context = context
            if (appHandler == null) appHandler = Handler()
        }

        @SuppressLint("UseCompatLoadingForDrawables")
        fun changeActivity(activity: Activity, finish: Boolean) {
            // The previous activity is finished only when asked and only if it is a different
            // instance; finish is posted to its UI thread, and a RuntimeException there is
            // ignored.
            if (finish && currentActivity != null && currentActivity !== activity) {
                try {
                    currentActivity!!.runOnUiThread { currentActivity!!.finish() }
                } catch (e: RuntimeException) {

                }
            }
            currentActivity = activity
            init(activity)
        }

        /**
         * Returns the path of the folder under the app's internal files directory, creating it if
         * needed; for example "images" gives filesDir/images. It returns an empty string when
         * mkdirs fails or throws.
         */
        fun getAppRootFolder(context: Context, folder: String): String {
            try {
                val root = File(context.filesDir, folder)
                var success = true
                if (!root.exists()) {
                    success = root.mkdirs()
                }
                if (success) {
                    return root.toString()
                }
            } catch (e: RuntimeException) {
                e.printStackTrace()
            }
            return ""
        }

        /**
         * Always rebuilds: show true dismisses any existing dialog and inflates a fresh layout,
         * while show false only dismisses. All work runs on the activity's UI thread. It does not
         * clear progressBar, so showProcessingHFR keeps treating its views as built until it is
         * itself called with show false.
         */
        fun showProcessing(
            activity: Activity,
            msg0: String?,
            show: Boolean,
            allowBack: Boolean = false,
            gifResource: Int = Int.MIN_VALUE,
            font: Typeface? = null
        ) {
            activity.runOnUiThread {
                if (show) {
                    if (processingDialog != null) {
                        try {
                            processingDialog!!.dismiss()
                        } catch (e: RuntimeException) {
                            // dialog error
                        } finally {
                            processingDialog = null
                        }
                    }
                    val builder = AlertDialog.Builder(activity, R.style.DialogTheme)
                    val inflater = activity.layoutInflater
                    @SuppressLint("InflateParams")
                    val view = inflater.inflate(R.layout.fragment_processing, null)
                    builder.setView(view)
                    processingDialog = builder.create()
                    if (processingDialog != null) {
                        if (processingDialog!!.window != null) {
                            val window: Window = processingDialog!!.window!!
                            window.setBackgroundDrawable(
                                ColorDrawable(
                                    activity.getColor(R.color.opacityTone)
                                )
                            )
                        }
                        val titleMsg: TextView = view.findViewById(R.id.txtProcessingQR)
                        // Int.MIN_VALUE means no animation; any other resource must load as a
                        // GifDrawable or the cast throws. The animation restarts and plays at
                        // double speed.
                        if (gifResource != Int.MIN_VALUE) {
                            val gif: GifImageView = view.findViewById(R.id.imgLoadingProcessing)
                            gif.setImageResource(gifResource)
                            val ani = gif.drawable as GifDrawable
                            ani.reset()
                            ani.setSpeed(2.0f)
                        }
                        // The message is rendered as HTML, and null becomes empty text.
                        titleMsg.text = Html.fromHtml(msg0 ?: "")
                        if (font != null) {
                            titleMsg.typeface = font
                        }
                        if (!allowBack) {
                            // Returning true only for the back key consumes it, so back cannot
                            // cancel the dialog, while other keys pass on.
                            processingDialog!!.setOnKeyListener { _, keyCode, _ ->
                                // Consume the back key
                                keyCode == KeyEvent.KEYCODE_BACK
                            }
                        }
                        processingDialog!!.show()
                    }
                } else {
                    if (processingDialog != null) {
                        try {
                            processingDialog!!.dismiss()
                        } catch (e: RuntimeException) {
                            // dialog error
                        } finally {
                            processingDialog = null
                        }
                    }
                }
            }
        }

        /**
         * progressBar doubles as a "dialog built" flag: when it is null the dialog is created and
         * shown, and otherwise the existing views are updated in place.
         */
        fun showProcessingHFR(
            activity: Activity,
            msg0: String?,
            show: Boolean,
            allowBack: Boolean = false,
            progress: Int,
            inputBitmap: Bitmap?,
            progressColor: Int
        ) {
            activity.runOnUiThread {
                if (show) {
                    var initiating = false
                    if (progressBar == null) {
                        initiating = true
                        if (processingDialog != null) {
                            try {
                                processingDialog!!.dismiss()
                            } catch (e: RuntimeException) {
                                // dialog error
                            } finally {
                                processingDialog = null
                            }
                        }
                        val builder = AlertDialog.Builder(activity, R.style.DialogTheme)
                        val inflater = activity.layoutInflater
                        view = inflater.inflate(R.layout.fragment_hfr_processing, null)
                        builder.setView(view)
                        processingDialog = builder.create()
                        if (processingDialog != null) {
                            if (processingDialog!!.window != null) {
                                val window: Window = processingDialog!!.window!!
                                window.setBackgroundDrawable(
                                    ColorDrawable(
                                        activity.getColor(R.color.white_bg)
                                    )
                                )
                            }
                            titleMsg = view!!.findViewById(R.id.txtProcessingQR)
                            imageViewBitmap = view!!.findViewById(R.id.input_image)
                            progressBar = view!!.findViewById(R.id.progSimScore)
                        }
                    }

                    titleMsg!!.text = Html.fromHtml(msg0 ?: "")

                    // The tint is reapplied on every call, so each update may change the bar
                    // color.
                    progressBar!!.progressDrawable.setColorFilter(
                        progressColor,
                        PorterDuff.Mode.SRC_IN
                    )

                    // Updates pixelate imgPx itself, so the effect builds up frame after frame.
                    // For example, a 400x400 image at progress 20 scales by 15 to 26x26 and back
                    // to 400x400; inputBitmap is ignored on this path.
                    if (!initiating) {
                        // Pixelate then Smooth
                        if (imgPx != null) {
                            val oriW = imgPx!!.width
                            val oriH = imgPx!!.height
                            // Pixelate; progress 0 or 1 divides by 1
                            imgPx = Bitmap.createScaledBitmap(
                                imgPx!!,
                                oriW / (0.75 * progress).toInt().coerceAtLeast(1),
                                oriH / (0.75 * progress).toInt().coerceAtLeast(1),
                                false
                            )
                            // Smooth out the pixels
                            imgPx =
                                Bitmap.createScaledBitmap(imgPx!!, oriW, oriH, false)
                        }
                    } else {
                        // On first build a null inputBitmap keeps whatever imgPx held from an
                        // earlier session.
                        if (inputBitmap != null) imgPx = inputBitmap
                    }

                    imageViewBitmap!!.setImageBitmap(imgPx)
                    progressBar!!.progress = progress

                    if (!allowBack) {
                        processingDialog!!.setOnKeyListener { _, keyCode, _ ->
                            // Consume the back key
                            keyCode == KeyEvent.KEYCODE_BACK
                        }
                    }
                    // Only the first build shows the dialog, and later calls just refresh it.
                    if (initiating) processingDialog!!.show()
                } else {
                    // Clearing progressBar resets the built flag so the next show call rebuilds
                    // the dialog; titleMsg and imgPx are left as they are.
                    view = null
                    imageViewBitmap = null
                    progressBar = null
                    if (processingDialog != null) {
                        try {
                            processingDialog!!.dismiss()
                        } catch (e: RuntimeException) {
                            // dialog error
                        } finally {
                            processingDialog = null
                        }
                    }
                }
            }
        }

        /**
         * Resets the loop and draws the first tick at once; minLimit must stay below 100 or
         * nextInt throws here, where nothing catches it.
         */
        fun runProgress(image: Bitmap, textProg: String, progressColor: Int) {
            limit = rand.nextInt(100 - minLimit) + minLimit
            progress = 0
            imageMem = image
            textProgress = textProg
            loadingColorProgress = progressColor
            nextProgress()
        }

        /**
         * Values take effect from the next tick; each max must exceed its min, or nextProgress
         * throws inside its catch and the loop stops.
         */
        fun setProgressConfiguration(
            minUpdateTimeMillis: Int,
            maxUpdateTimeMillis: Int,
            minAleatoryLimit: Int,
            minStep: Int,
            maxStep: Int
        ) {
            this.minUptime = minUpdateTimeMillis
            this.maxUptime = maxUpdateTimeMillis
            this.minLimit = minAleatoryLimit
            this.minStep = minStep
            this.maxStep = maxStep
        }

        private fun nextProgress() {
            try {
                // With the defaults the step is 1 to 6.
                progress += rand.nextInt(maxStep - minStep) + minStep
                // progress can pass 100, for example 98 + 6 = 104; progressState then keeps its
                // previous value.
                if (progress <= 100) progressState = progress
                // The step that reaches the limit is neither rescheduled nor drawn, so the bar
                // stays at the previous value until endProgress.
                if (progress < limit) {
                    val time: Long = (rand.nextInt(maxUptime - minUptime) + minUptime).toLong()
                    appHandler!!.postDelayed(updateProgress, time)
                    showProcessingHFR(currentActivity!!, textProgress, true, false, progressState, imageMem, loadingColorProgress)
                }
            } catch (e: RuntimeException) {
                e.printStackTrace()
            }
        }

        /**
         * A tick still queued after this adds its step to 100, which is at or above limit, so it
         * neither redraws nor reschedules.
         */
        fun endProgress() {
            progress = 100
            progressState = progress
            showProcessingHFR(currentActivity!!, "Procesando...", true, false, progressState, imageMem, loadingColorProgress)
        }

        /**
         * Returns the decoded image only when status is 0. Decode errors are logged and give null,
         * while missing keys throw JSONException to the caller.
         */
        @Throws(JSONException::class)
        fun extractBitmapJSON(jsonResponse: JSONObject): Bitmap? {
            val status = jsonResponse.getInt("status")
            if (status == 0) {
                val bitmapS64Res = jsonResponse.getString("enhancedImage")
                var bitmapRes: Bitmap? = null
                try {
                    bitmapRes = ImageProcessor.stringToBitmap(bitmapS64Res)
                } catch (e: Exception) {
                    Log.e("API_TAG", "extractBitmapJSON: Error", e)
                }
                return bitmapRes
            }
            return null
        }

        /**
         * Keeps the highest score; on ties the earlier face wins, and an empty list gives null.
         */
        fun filterBestFace(faces: MutableList<Face>): Face? {
            var bestFace: Face? = null
            for (face in faces) {
                if (bestFace == null || face.score > bestFace.score) bestFace = face
            }
            return bestFace
        }

        fun detectFaces(activity: Activity, img: Bitmap, tolX: Float = 0.2f, tolY: Float = 0f): MutableList<Face> {
            if (faceDetector == null) faceDetector = BlazeFace.create(activity.assets)
            return faceDetector!!.detectFaces(img, tolX, tolY)
        }

        /**
         * Returns null when no face is found; otherwise it crops the highest-scoring face from
         * img.
         */
        fun detectAndCropBestFace(activity: Activity, img: Bitmap, tolX: Float = 0.2f, tolY: Float = 0f): Bitmap? {
            val faces = detectFaces(activity, img, tolX, tolY)
            if (faces.isEmpty()) return null
            val bestFace = filterBestFace(faces)
            val detectedFace = DetectedFace(img, bestFace, 0.0f)
            return detectedFace.croppedFace
        }

        /**
         * The bitmap takes the drawable's intrinsic size. Only OutOfMemoryError is caught and
         * turned into null.
         */
        fun drawableToBitmap(drawable: Drawable?): Bitmap? {
            if (drawable == null) {
                return null
            }
            var bitmap: Bitmap? = null
            try {
                bitmap = Bitmap.createBitmap(
                    drawable.intrinsicWidth,
                    drawable.intrinsicHeight,
                    Bitmap.Config.ARGB_8888
                )
                val canvas = Canvas(bitmap)
                drawable.setBounds(0, 0, canvas.width, canvas.height)
                drawable.draw(canvas)
            } catch (e: OutOfMemoryError) {
                bitmap = null
            }
            return bitmap
        }

        /**
         * Uses currentActivity's resources, so changeActivity must have run first.
         */
        fun bitmapToDrawable(bitmap: Bitmap): Drawable = BitmapDrawable(currentActivity!!.resources, bitmap)
    }
}
