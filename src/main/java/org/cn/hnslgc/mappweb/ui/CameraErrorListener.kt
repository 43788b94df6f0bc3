/*
 * Supplies the camera view's error listener, whose two callbacks have empty bodies.
 */
package org.cn.hnslgc.mappweb.ui

import com.cjt2325.cameralibrary.listener.ErrorListener

// Camera errors are ignored.
internal class CameraErrorListener : ErrorListener {
    override fun onError() {}
    override fun AudioPermissionError() {}
}
