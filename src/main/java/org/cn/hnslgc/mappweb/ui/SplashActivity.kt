/*
 * Shows a splash layout under a transparent status bar, then after 1.5 seconds opens the fixed
 * login page in WebViewActivity and finishes itself. A main-thread handler schedules the launch,
 * and onDestroy clears it so that a splash closed early never starts the web view.
 */
package org.cn.hnslgc.mappweb.ui

import android.os.Bundle
import android.os.Handler
import androidx.appcompat.app.AppCompatActivity
import org.cn.hnslgc.mappweb.R
import utils.StatusBarUtils

class SplashActivity : AppCompatActivity() {

    private val handler = Handler()

    private fun openWebViewDelayed(url: String) {
        handler.postDelayed({
            launchWebView(this, url)
        }, 1500)
    }

    companion object {
        /**
         * Takes the activity explicitly because companion members have no instance of their own.
         */
        private fun launchWebView(activity: SplashActivity, url: String) {
            WebViewActivity.start(activity, url)
            activity.finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        StatusBarUtils.setTransparent(this)
        // If light status-bar icons can't be set, a dark bar of ARGB 0x55000000 (black at alpha
        // 0x55) keeps the icons readable.
        if (!StatusBarUtils.setLightMode(this, true)) {
            StatusBarUtils.setColor(this, 0x55000000)
        }
        openWebViewDelayed("https://portal.example/h5/#/pages/login/index")
    }

    override fun onDestroy() {
        // Dropping the pending launch stops a destroyed splash from opening the web view and
        // calling finish.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }
}
