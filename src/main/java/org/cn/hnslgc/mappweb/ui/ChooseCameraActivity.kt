/*
 * Opens a full-screen camera view in photo, video or mixed mode, chosen by the caller's "type"
 * extra, and returns the captured media as an activity result. A photo is compressed, written to
 * app storage as a JPEG and returned as "path" and "name". A video comes back as the camera
 * library's file path plus, when it can be saved, a JPEG of its first frame. Both success paths
 * set RESULT_OK and then close through onBackPressed. The left button closes without a result, and
 * the camera view follows this activity's resume and pause.
 */
package org.cn.hnslgc.mappweb.ui

import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import com.blankj.utilcode.util.FileUtils
import com.blankj.utilcode.util.ImageUtils
import com.cjt2325.cameralibrary.JCameraView
import com.cjt2325.cameralibrary.listener.ClickListener
import com.cjt2325.cameralibrary.listener.JCameraListener
import org.cn.hnslgc.mappweb.R
import utils.StatusBarUtils
import utils.StorageUtils

class ChooseCameraActivity : AppCompatActivity() {

    companion object {
        const val jpegSuffix = ".jpeg"
        const val mp4Suffix = ".mp4"
    }

    private var cameraView: JCameraView? = null
    /**
     * Holds the mode read in initCamera; any value other than 1 or 2 selects the mixed feature
     * set.
     */
    var cameraType = 1

    private fun initCamera() {
        // A missing extra falls back to 1, so a bare launch opens in photo mode; WebViewActivity
        // sends 1 or 2.
        cameraType = intent.getIntExtra("type", 1)
        cameraView = findViewById(R.id.jcameraview)
        // Recorded videos are written to the same storage folder that StorageUtils hands out for
        // photos.
        cameraView?.setSaveVideoPath(StorageUtils.getSaveDir(this))
        // 257: capture only, 258: record only, 259: both
        cameraView?.setFeatures(
            when (cameraType) {
                1 -> 257
                2 -> 258
                else -> 259
            }
        )

        cameraView?.setMediaQuality(800000)
        cameraView?.setErrorLisenter(CameraErrorListener())
        cameraView?.setJCameraLisenter(object : JCameraListener {

            override fun captureSuccess(bitmap: Bitmap?) {
                Log.e("TAGxx", "captureSuccess")
                // The 200000-byte limit goes to the quality compression, and the bytes are decoded
                // back from offset 0 so that save writes the reduced image instead of the raw
                // frame.
                val result = ImageUtils.compressByQuality(bitmap, 200000L, false)
                val image = ImageUtils.getBitmap(result, 0)
                // The name is the millisecond clock plus ".jpeg", for example "1234.jpeg", so each
                // capture gets its own file in the save folder.
                val filename = System.currentTimeMillis().toString() + jpegSuffix
                val file = StorageUtils.getFile(this@ChooseCameraActivity, filename)
                val success = ImageUtils.save(image, file, Bitmap.CompressFormat.JPEG, true)
                // If saving fails, no result is set and the camera stays open for another try.
                if (success) {
                    Log.e("TAGxx", "size:${FileUtils.getSize(file)}")
                    Log.e("TAGxx", "图片保存成功:" + filename)
                    val intent = Intent().apply {
                        putExtra("path", file.absolutePath)
                        putExtra("name", filename)
                    }
                    setResult(RESULT_OK, intent)
                    // onBackPressed finishes the activity, delivering the result just set to the
                    // caller's launcher.
                    onBackPressed()
                }
            }

            // url is the recorded video's file, and bitmap is a frame from it that is stored as
            // the cover image.
            override fun recordSuccess(url: String?, bitmap: Bitmap?) {
                Log.e("TAGxx", "url:${url}")
                Log.e("TAGxx", "size:${FileUtils.getSize(url)}")
                val result = ImageUtils.compressByQuality(bitmap, 200000L, false)
                val image = ImageUtils.getBitmap(result, 0)
                val filename = System.currentTimeMillis().toString() + jpegSuffix
                val file = StorageUtils.getFile(this@ChooseCameraActivity, filename)
                val intent = Intent()
                val success = ImageUtils.save(image, file, Bitmap.CompressFormat.JPEG, true)
                if (success) {
                    intent.run {
                        putExtra("path", url)
                        putExtra("firstPath", file.absolutePath)
                        putExtra("firstName", filename)
                    }
                } else {
                    intent.run { putExtra("path", url) }
                }
                setResult(RESULT_OK, intent)
                onBackPressed()
            }
        })
        // Calling finish without setResult means the caller receives RESULT_CANCELED.
        cameraView?.setLeftClickListener(object : ClickListener {
            override fun onClick() {
                finish()
            }
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_choose_camera)
        StatusBarUtils.setTransparent(this)
        if (!StatusBarUtils.setLightMode(this, true)) {
            StatusBarUtils.setColor(this, 0x55000000)
        }
        // initCamera runs after setContentView because it looks up the camera view in the inflated
        // layout.
        initCamera()
    }

    override fun onResume() {
        super.onResume()
        // The camera view is forwarded each activity lifecycle step so that it tracks this
        // screen's visibility.
        cameraView?.onResume()
    }

    override fun onPause() {
        super.onPause()
        cameraView?.onPause()
    }
}
