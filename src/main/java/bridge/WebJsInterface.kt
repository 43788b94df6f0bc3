/*
 * Exposes four page-callable methods, each passing its call straight to one of two listeners:
 * title and bar changes go to TitleListener, location requests to BridgeListener. It keeps no
 * state of its own.
 */
package bridge

import android.webkit.JavascriptInterface
import android.webkit.WebView
import listener.BridgeListener
import listener.TitleListener

// The page's `sys` object: each call is handed on to the screen that holds the WebView.
class WebJsInterface(
    webView: WebView,
    private val titleListener: TitleListener,
    private val bridgeListener: BridgeListener
) {

    /**
     * WebView runs these on its own background thread, not the main thread, so listeners must move
     * any view change onto the main thread.
     */
    @JavascriptInterface
    fun setTitle(title: String) = titleListener.onTitleChanged(title)

    @JavascriptInterface
    fun setTitleBar(show: Boolean) = titleListener.onTitleBarChanged(show)

    @JavascriptInterface
    fun hideTitleLayout() = titleListener.onHideTitleLayout()

    @JavascriptInterface
    fun getLocation() = bridgeListener.onRequestLocation()
}
