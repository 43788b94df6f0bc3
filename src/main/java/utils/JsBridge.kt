/*
 * Resumes and pauses the WebView's JavaScript timers and tears down the page on close; its escaper
 * prepares text the screen puts into javascript: URLs.
 */
package utils

import com.google.common.escape.Escaper
import com.google.common.escape.Escapers
import org.cn.hnslgc.mappweb.ui.WebViewActivity

// Ties the page's JavaScript to the screen's life: timers run while it is open, `sys` goes with it.
class JsBridge(private val activity: WebViewActivity) {

    /**
     * resumeTimers is process-wide, undoing pauseTimers for every WebView; a null webView makes
     * this do nothing.
     */
    fun register() {
        activity.webView?.resumeTimers()
    }

    /**
     * destroy comes last because the WebView must not be used after it; the timers and the sys
     * interface are dropped first.
     */
    fun unregister() {
        activity.webView?.run {
            pauseTimers()
            removeJavascriptInterface("sys")
            destroy()
        }
    }

    /**
     * A file name it's\x followed by a newline comes out as it\'s\\x\n, so it stays one
     * single-quoted string.
     */
    companion object {
        // Makes text safe inside a single-quoted JavaScript string.
        val escaper: Escaper = Escapers.builder()
            .addEscape('\\', "\\\\")
            .addEscape('\'', "\\'")
            .addEscape('\n', "\\n")
            .addEscape('\r', "\\r")
            .build()
    }
}
