// Stand-in for the camera library's listener types (served by no registry here).
package com.cjt2325.cameralibrary.listener

import android.graphics.Bitmap

// The left (close) button was pressed.
interface ClickListener {
    fun onClick()
}

// Camera errors.
interface ErrorListener {
    fun onError()
    fun AudioPermissionError()
}

interface JCameraListener {
    // A photo was taken.
    fun captureSuccess(bitmap: Bitmap?)

    // A video was recorded: its path and first frame.
    fun recordSuccess(url: String?, bitmap: Bitmap?)
}
