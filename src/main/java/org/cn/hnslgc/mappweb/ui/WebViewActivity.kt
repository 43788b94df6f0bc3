/*
 * Hosts a web app in a WebView under a native title bar that the page controls. Page scripts reach
 * the WebJsInterface object exposed as `sys`, which calls back into this activity's TitleListener
 * and BridgeListener methods to change the title, show or hide the bars and ask for a location.
 * When the page's file input asks for images or video, camera permission is requested and
 * ChooseCameraActivity is launched. Its results, like location fixes, go back to the page by
 * loading "javascript:" URLs that call onChooseImage, onChooseVideo or onGetLocation. onCreate
 * must run initViews before loading the start URL, so that the clients, the bridge and the result
 * launchers exist first, and JsBridge is registered there and unregistered in onDestroy.
 */
package org.cn.hnslgc.mappweb.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.location.Address
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.FileProvider
import bridge.WebJsInterface
import utils.JsBridge
import utils.LocationUtils
import utils.PermissionUtils
import utils.StatusBarUtils
import utils.StorageUtils
import org.cn.hnslgc.mappweb.R
import listener.BridgeListener
import listener.TitleListener
import java.io.File

class WebViewActivity : AppCompatActivity(), TitleListener, BridgeListener {

    private var titleBar: LinearLayout? = null
    private var titleLayout: ConstraintLayout? = null
    private var titleView: TextView? = null
    private var backButton: ImageView? = null
    private var divider: View? = null
    var webView: WebView? = null

    /**
     * Read in onCreate and used as the divider's height so that content begins below the
     * transparent status bar.
     */
    private var statusBarHeight = 0
    private var photoLauncher: ActivityResultLauncher<Intent>? = null
    private var videoLauncher: ActivityResultLauncher<Intent>? = null
    private var fileName = ""
    private var filePath = ""
    /**
     * The last URL for which onPageFinished refreshed the title bar; it starts empty, so the first
     * page always triggers a refresh.
     */
    private var currentUrl = ""

    /**
     * Created in initViews on the main thread; the title and bar updates post to it with a 30 ms
     * delay, and onDestroy clears it.
     */
    var uiHandler: Handler? = null

    /**
     * Built lazily, on its first use in onCreate's register call.
     */
    val jsBridge by lazy {
        JsBridge(this)
    }

    companion object {

        const val urlKey = "url"

        @JvmStatic
        fun start(context: Context, url: String) {
            // The URL travels under urlKey; onCreate loads it, and shouldOverrideUrlLoading
            // compares links against its scheme and host.
            val intent = Intent(context, WebViewActivity::class.java)
                .putExtra(urlKey, url)
            context.startActivity(intent)
        }
    }

    fun initViews() {
        titleBar = findViewById(R.id.lin_title)
        titleLayout = findViewById(R.id.cl_title)
        titleView = findViewById(R.id.tv_title)
        backButton = findViewById(R.id.img_back)
        divider = findViewById(R.id.view)
        webView = findViewById(R.id.webView)
        uiHandler = Handler()

        backButton?.setOnClickListener {
            onBackPressed()
        }
        setupWebView()
        // Both launchers are registered during onCreate, since registerForActivityResult has to be
        // called before the activity reaches STARTED.
        photoLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            if (it.resultCode == RESULT_OK) {
                val intent = it.data
                // Only the "name" extra, the bare file name such as "1234.jpeg", is passed on; it
                // is run through JsBridge.escaper before going between the single quotes.
                intent?.getStringExtra("name")?.let { path ->
                    runOnUiThread {
                        webView?.loadUrl("javascript:onChooseImage('${JsBridge.escaper.escape(path)}')")
                    }
                }
            }
        }
        videoLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            if (it.resultCode == RESULT_OK) {
                val intent = it.data
                intent?.getStringExtra("path")?.let { path ->
                    val name = path.split("/").last()
                    Log.e("TAGxx", "name:${JsBridge.escaper.escape(name)}")
                    runOnUiThread {
                        // The second argument is the cover-frame path, or an empty string when
                        // ChooseCameraActivity returned no "firstPath".
                        webView?.loadUrl(
                            "javascript:onChooseVideo('${JsBridge.escaper.escape(name)}','${
                                JsBridge.escaper.escape(
                                    intent.getStringExtra("firstPath") ?: ""
                                )
                            }')"
                        )
                    }
                }
            }
        }
    }

    fun createFileUri(suffix: String): Uri {
        val currentTime = System.currentTimeMillis()
        this.filePath = StorageUtils.getSaveDir(this) + File.separator + currentTime + ".$suffix"
        this.fileName = "$currentTime.$suffix"
        val file = File(filePath)
        return if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            FileProvider.getUriForFile(this, "$packageName.fileProvider", file)
        } else {
            Uri.fromFile(file)
        }
    }

    /**
     * Type 1, a photo, needs only the camera, and any other type adds the microphone; after the
     * grant, only types 1 and 2 launch a capture, each through its own launcher.
     */
    private fun requestCameraPermissions(type: Int) {
        val permissions: Array<String> = when (type) {
            1 -> arrayOf(Manifest.permission.CAMERA)
            else -> arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        }
        runOnUiThread {
            PermissionUtils.request(this@WebViewActivity, permissions) { granted, _, _ ->
                runOnUiThread {
                    // A denial does nothing, so the page gets no onChoose callback.
                    if (granted) {
                        when (type) {
                            1 -> {
                                Intent(this@WebViewActivity, ChooseCameraActivity::class.java)
                                    .putExtra("type", 1)
                                    .run {
                                        photoLauncher?.launch(this)
                                    }
                            }
                            2 -> {
                                Intent(this@WebViewActivity, ChooseCameraActivity::class.java)
                                    .putExtra("type", 2).run {
                                        videoLauncher?.launch(this)
                                    }
                            }
                            else -> {
                            }
                        }
                    }
                }
            }
        }
    }

    fun setupWebView() {
        webView?.run {
            webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView?, url: String?) {
                    Log.e("TAGxx", "onPageFinished:$url")
                    // The title bar is refreshed only for a URL different from the last finished
                    // one, so repeated finishes of the same page don't re-run it; a null URL is
                    // stored as "".
                    if (currentUrl != url) {
                        currentUrl = url ?: ""
                        view?.let {
                            showPageUi(it)
                        }
                    }
                    super.onPageFinished(view, url)
                }

                override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                    super.onPageStarted(view, url, favicon)
                }

                override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler, error: SslError?) {
                    // Cancelling on every certificate error means such pages never load.
                    handler.cancel()
                }

                override fun shouldOverrideUrlLoading(view: WebView, url: String?): Boolean {
                    Log.e("TAGxx", "shouldOverrideUrlLoading")
                    // Only the start page's own site opens here, where `sys` is reachable; the rest goes to the system.
                    val target = Uri.parse(url!!)
                    val home = Uri.parse(intent.getStringExtra(urlKey) ?: "")
                    if (target.scheme == home.scheme && target.host == home.host) {
                        view.loadUrl(url)
                    } else {
                        // runCatching discards the failure when no app can handle the link; true
                        // is returned in both branches, so the WebView never loads a link on its
                        // own.
                        runCatching { startActivity(Intent(Intent.ACTION_VIEW, target)) }
                    }
                    return true
                }
            }
            webChromeClient = object : WebChromeClient() {
                // Each accepted type is checked, so an input that accepts both image and video
                // starts both permission requests. filePathCallback is never invoked here; the
                // media reach the page through onChooseImage and onChooseVideo.
                override fun onShowFileChooser(
                    webView: WebView?,
                    filePathCallback: ValueCallback<Array<Uri>>?,
                    fileChooserParams: FileChooserParams?
                ): Boolean {
                    Log.e("TAGxx", "filenameHint:${fileChooserParams?.filenameHint}")
                    fileChooserParams?.acceptTypes?.let {
                        for (type: String in it) {
                            when {
                                type.contains("video") -> {
                                    requestCameraPermissions(2)
                                }
                                type.contains("image") -> {
                                    requestCameraPermissions(1)
                                }
                            }
                        }
                    }
                    return super.onShowFileChooser(webView, filePathCallback, fileChooserParams)
                }

                override fun onProgressChanged(view: WebView?, newProgress: Int) {
                    super.onProgressChanged(view, newProgress)
                }
            }
            // Inside run, `this` is the WebView; the activity is passed twice, once as the
            // TitleListener and once as the BridgeListener.
            val bridge = WebJsInterface(this, this@WebViewActivity, this@WebViewActivity)
            addJavascriptInterface(bridge, "sys")
        }
        webView?.settings!!.run {
            // JavaScript must be on, both for the `sys` bridge and for the "javascript:" callbacks
            // this activity loads.
            javaScriptEnabled = true
            databaseEnabled = true
            domStorageEnabled = true
            displayZoomControls = true
            useWideViewPort = true
            loadWithOverviewMode = true
            loadsImagesAutomatically = true
            allowFileAccess = true
        }
    }

    // Shows the title bars again and refreshes the title for the loaded page.
    private fun showPageUi(web: WebView) {
        runOnUiThread {
            titleLayout?.visibility = View.VISIBLE
            titleBar?.visibility = View.VISIBLE
            StatusBarUtils.setLightMode(this, true)
            updateTitle(web, null)
        }
    }

    /**
     * An explicit title wins; a null one falls back to the WebView's current page title, and the
     * back arrow shows only when the web history can go back.
     */
    fun updateTitle(web: WebView, _title: String?) {
        runOnUiThread {
            uiHandler?.postDelayed({
                titleView?.text = _title ?: web.title
                backButton?.visibility = if (web.canGoBack()) View.VISIBLE else View.GONE
            }, 30)
        }
    }

    override fun onTitleChanged(title: String) {
        webView?.run {
            updateTitle(this, title)
        }
    }

    /**
     * The title bar's visibility and the light status-bar mode switch together.
     */
    override fun onTitleBarChanged(show: Boolean) {
        runOnUiThread {
            uiHandler?.postDelayed({
                webView?.run {
                    titleBar?.visibility = if (show) View.VISIBLE else View.GONE
                    StatusBarUtils.setLightMode(this@WebViewActivity, show)
                }
            }, 30)
        }
    }

    /**
     * Only the inner title layout is hidden here; showPageUi makes it visible again at the next
     * new page.
     */
    override fun onHideTitleLayout() {
        runOnUiThread {
            uiHandler?.postDelayed({
                webView?.run {
                    titleLayout?.run { visibility = View.GONE }
                }
            }, 30)
        }
    }

    /**
     * On a grant, the listener is set before start() so the first fix isn't missed. Results are
     * passed longitude first, then latitude, and both a failed fix and a denial send (0,0).
     */
    override fun onRequestLocation() {
        runOnUiThread {
            PermissionUtils.request(
                this,
                arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
            ) { granted, denied, status ->
                if (granted) {
                    LocationUtils
                        .getInstance(this)
                        .setListener(object : LocationUtils.Listener {
                            override fun onLocation(lng: Double, lat: Double) {
                                runOnUiThread {
                                    webView?.loadUrl("javascript:onGetLocation($lng,$lat)")
                                }
                            }

                            override fun onFailed() {
                                runOnUiThread {
                                    webView?.loadUrl("javascript:onGetLocation(0,0)")
                                }
                            }

                            override fun onAddress(address: Address?) {

                            }
                        })
                    LocationUtils.getInstance(this).start()
                } else {
                    runOnUiThread {
                        webView?.loadUrl("javascript:onGetLocation(0,0)")
                    }
                }
            }
        }
    }

    /**
     * Back first walks the web history, and only with no history left does the default back close
     * the activity.
     */
    override fun onBackPressed() {
        webView?.run {
            if (this.canGoBack()) {
                this.goBack()
                this.removeAllViews()
            } else {
                super.onBackPressed()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_view)
        initViews()
        // Loading starts only when a start URL was passed, after initViews has installed the
        // clients.
        intent.getStringExtra(urlKey)?.run {
            webView?.loadUrl(this)
        }
        statusBarHeight = StatusBarUtils.getStatusBarHeight(this)
        StatusBarUtils.setTransparent(this)
        if (!StatusBarUtils.setLightMode(this, true)) {
            StatusBarUtils.setColor(this, 0x55000000)
        }
        // The divider is resized to the status bar height to act as a spacer under the transparent
        // bar.
        divider?.run {
            val params = layoutParams
            params.height = statusBarHeight
            layoutParams = params
        }
        jsBridge.register()
    }

    override fun onDestroy() {
        jsBridge.unregister()
        // Pending 30 ms title updates are dropped so they can't reach views after the activity is
        // destroyed.
        uiHandler?.removeCallbacksAndMessages(null)
        super.onDestroy()
    }
}
