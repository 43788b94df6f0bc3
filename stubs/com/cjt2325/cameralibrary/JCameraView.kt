// Stand-in for the camera library's view (served by no registry here): it drives no camera device.
// The shutter hands on a plain solid frame the size of the view, and records an empty video file.
package com.cjt2325.cameralibrary

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.widget.Button
import android.widget.FrameLayout
import com.cjt2325.cameralibrary.listener.ClickListener
import com.cjt2325.cameralibrary.listener.ErrorListener
import com.cjt2325.cameralibrary.listener.JCameraListener
import java.io.File
import java.io.IOException

class JCameraView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    private var saveVideoPath = ""
    private var features = 259
    private var errorListener: ErrorListener? = null
    private var cameraListener: JCameraListener? = null
    private var leftClickListener: ClickListener? = null
    /**
     * Disabled until onResume, so taps before the screen resumes or after onPause do nothing; the
     * library's view instead opens and releases the camera in these calls.
     */
    private val shutter = Button(context).apply { text = "Shutter"; isEnabled = false }

    init {
        setBackgroundColor(Color.BLACK)
        addView(Button(context).apply { text = "Close"; setOnClickListener { leftClickListener?.onClick() } },
            LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.START))
        addView(shutter, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
            Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL))
        // 257: a tap captures; 258: a tap records; 259: a tap captures, a long press records.
        shutter.setOnClickListener { if (features == 258) record() else cameraListener?.captureSuccess(frame()) }
        shutter.setOnLongClickListener { if (features == 259) record(); features == 259 }
    }

    fun setSaveVideoPath(path: String) {
        saveVideoPath = path
    }

    fun setFeatures(features: Int) {
        this.features = features
    }

    // The stand-in encodes nothing, so the quality is not kept.
    fun setMediaQuality(quality: Int) {}

    fun setErrorLisenter(listener: ErrorListener) {
        errorListener = listener
    }

    fun setJCameraLisenter(listener: JCameraListener) {
        cameraListener = listener
    }

    fun setLeftClickListener(listener: ClickListener) {
        leftClickListener = listener
    }

    // The shutter works while the screen is shown.
    fun onResume() {
        shutter.isEnabled = true
    }

    fun onPause() {
        shutter.isEnabled = false
    }

    private fun frame() = Bitmap.createBitmap(maxOf(width, 1), maxOf(height, 1), Bitmap.Config.ARGB_8888)
        .apply { eraseColor(Color.DKGRAY) }

    private fun record() {
        val file = File(saveVideoPath, "${System.currentTimeMillis()}.mp4")
        try {
            file.createNewFile()
        } catch (e: IOException) {
            return errorListener?.onError() ?: Unit
        }
        cameraListener?.recordSuccess(file.absolutePath, frame())
    }
}
