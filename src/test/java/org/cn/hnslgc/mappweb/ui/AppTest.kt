/*
 * Robolectric tests that drive WebViewActivity and its camera screen end to end. They launch
 * screens, call the page's sys bridge directly and fire WebView client callbacks through shadows.
 * They check what reached the page by reading the WebView's last loaded URL, because every answer
 * to the page is a javascript: URL. Helpers build a screen on a test portal address, fetch its
 * bridge, start the camera through the file chooser and pass the camera's result back.
 */
package org.cn.hnslgc.mappweb.ui

import android.Manifest.permission.*
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.widget.TextView
import bridge.WebJsInterface
import org.cn.hnslgc.mappweb.R
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import utils.StorageUtils
import java.io.File
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AppTest {
    /**
     * Permissions are granted on this application's shadow, which the screens check against.
     */
    private val app = RuntimeEnvironment.getApplication()

    /**
     * setup drives the screen to resumed, so the WebView exists and has loaded the given address,
     * which stays lastUrl until something is sent to the page.
     */
    private fun web(): WebViewActivity = Robolectric.buildActivity(
        WebViewActivity::class.java, Intent(app, WebViewActivity::class.java).putExtra(WebViewActivity.urlKey, "http://portal.example/")
    ).setup().get()

    /**
     * The shadow keeps what addJavascriptInterface registered; a missing sys makes the cast throw.
     */
    private fun sys(a: WebViewActivity) = shadowOf(a.webView).getJavascriptInterface("sys") as WebJsInterface

    /**
     * Records every loadUrl argument, javascript: ones included, so loading about:blank resets it
     * between checks.
     */
    private fun lastUrl(a: WebViewActivity): String = shadowOf(a.webView).lastLoadedUrl

    /**
     * Runs main-looper tasks due within the next 30 ms, so work posted from a bridge call finishes
     * before the asserts.
     */
    private fun idle() = ShadowLooper.idleMainLooper(30, TimeUnit.MILLISECONDS)

    // The page's file chooser accepting the given type: the camera screen it starts.
    private fun choose(a: WebViewActivity, type: String, vararg granted: String): Intent {
        // Granted up front so no permission prompt stands between the chooser and the camera
        // screen.
        shadowOf(app).grantPermissions(*granted)
        // Only the accept type varies; the screen picks the camera mode from it, as the type extra
        // checks show: image gives 1, video gives 2.
        shadowOf(a.webView).webChromeClient.onShowFileChooser(a.webView, null, object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf(type)
            override fun isCaptureEnabled() = true
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent()
        })
        // Takes the recorded start; if the screen started nothing, this throws.
        return shadowOf(a).nextStartedActivityForResult.intent
    }

    // Presses a camera button (0 close, 1 shutter) and hands the camera's result back to the page.
    private fun press(a: WebViewActivity, started: Intent, button: Int) {
        // The same intent is used, so the type extra reaches the camera; setup resumes it, which
        // enables the stub's shutter.
        val camera = Robolectric.buildActivity(ChooseCameraActivity::class.java, started).setup().get()
        // Children follow the stub's add order: Close first, Shutter second.
        camera.findViewById<ViewGroup>(R.id.jcameraview).getChildAt(button).performClick()
        // Either button must make the camera screen finish itself.
        assertTrue(camera.isFinishing)
        // Delivers the camera's result code and data to the web screen as the answer to that
        // start.
        shadowOf(a).receiveResult(started, shadowOf(camera).resultCode, shadowOf(camera).resultIntent)
    }

    @Test
    fun startOpensPortalPage() {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val splash = Robolectric.buildActivity(SplashActivity::class.java, launch).setup().get()
        // Advances fake time 1500 ms, so the splash's delay must be no longer than that.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS)
        val next = shadowOf(app).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, next.component!!.className)
        assertTrue(splash.isFinishing)
        val web = Robolectric.buildActivity(WebViewActivity::class.java, next).setup().get()
        assertEquals("https://portal.example/h5/#/pages/login/index", lastUrl(web))
        // A link within the portal opens here; one to another site goes to the system.
        val client = shadowOf(web.webView).webViewClient
        client.shouldOverrideUrlLoading(web.webView!!, "https://portal.example/h5/#/pages/home")
        assertEquals("https://portal.example/h5/#/pages/home", lastUrl(web))
        client.shouldOverrideUrlLoading(web.webView!!, "https://other.example/")
        // lastUrl is unchanged, so the other site was never loaded in the WebView.
        assertEquals("https://portal.example/h5/#/pages/home", lastUrl(web))
        assertEquals("https://other.example/", shadowOf(app).nextStartedActivity.dataString)
    }

    @Test
    fun pageDrivesTitleBarAndBack() {
        val a = web()
        sys(a).setTitle("Home")
        idle()
        assertEquals("Home", a.findViewById<TextView>(R.id.tv_title).text.toString())
        val back = a.findViewById<View>(R.id.img_back)
        // With no history there is nothing to go back to, so the back icon is hidden.
        assertEquals(View.GONE, back.visibility)
        // The page moves on to a second page.
        shadowOf(a.webView).pushEntryToHistory("http://portal.example/")
        shadowOf(a.webView).pushEntryToHistory("http://portal.example/next")
        shadowOf(a.webView).webViewClient.onPageFinished(a.webView, "http://portal.example/next")
        idle()
        assertEquals(View.VISIBLE, back.visibility)
        sys(a).setTitleBar(false)
        idle()
        // setTitleBar(false) hides lin_title, while hideTitleLayout hides the outer cl_title.
        assertEquals(View.GONE, a.findViewById<View>(R.id.lin_title).visibility)
        sys(a).hideTitleLayout()
        idle()
        assertEquals(View.GONE, a.findViewById<View>(R.id.cl_title).visibility)
        back.performClick()
        // Back stepped from the second entry to the first, leaving nothing to go back to.
        assertFalse(a.webView!!.canGoBack())
        assertFalse(a.isFinishing)
        a.onBackPressed()
        // With no history left, the system back key finishes the screen.
        assertTrue(a.isFinishing)
    }

    @Test
    fun locationReachesPage() {
        val a = web()
        sys(a).getLocation()
        // No location permission is held yet, so the first call asks for it.
        val asked = shadowOf(a).lastRequestedPermission
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PERMISSION_DENIED, PERMISSION_DENIED))
        // Denial reaches the page as coordinates 0,0.
        assertEquals("javascript:onGetLocation(0,0)", lastUrl(a))

        shadowOf(app).grantPermissions(ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION)
        val manager = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        manager.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        manager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        // Resets lastUrl so a second (0,0) proves a fresh answer.
        a.webView!!.loadUrl("about:blank")
        sys(a).getLocation()
        // Granted but with no provider enabled, the failure also sends 0,0.
        assertEquals("javascript:onGetLocation(0,0)", lastUrl(a))

        // With no last fix, the one update from the enabled provider is handed on.
        manager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        sys(a).getLocation()
        // Feeds the pending single update; idle then runs its main-looper callback.
        manager.simulateLocation(Location(LocationManager.NETWORK_PROVIDER).apply { longitude = 112.9; latitude = 28.2 })
        idle()
        // Longitude comes first, matching onLocation(lng, lat).
        assertEquals("javascript:onGetLocation(112.9,28.2)", lastUrl(a))
        // That fix is now the last known one, handed on at once.
        a.webView!!.loadUrl("about:blank")
        sys(a).getLocation()
        // No idle is needed: the last known fix is reported during the call itself.
        assertEquals("javascript:onGetLocation(112.9,28.2)", lastUrl(a))
    }

    @Test
    fun photoReachesPage() {
        val a = web()
        val started = choose(a, "image/*", CAMERA)
        assertEquals(1, started.getIntExtra("type", 0))
        press(a, started, 1)
        // The page gets only a file name made of digits; the camera screen saved the stub's frame
        // under it.
        val name = Regex("javascript:onChooseImage\\('(\\d+\\.jpeg)'\\)").matchEntire(lastUrl(a))!!.groupValues[1]
        // A non-empty file shows the stub's frame was really written to the save folder.
        assertTrue(File(StorageUtils.getSaveDir(a), name).length() > 0)
    }

    @Test
    fun videoReachesPage() {
        val a = web()
        val started = choose(a, "video/*", CAMERA, RECORD_AUDIO)
        assertEquals(2, started.getIntExtra("type", 0))
        press(a, started, 1)
        // It sends the video's name, then a second path.
        val sent = Regex("javascript:onChooseVideo\\('(\\d+\\.mp4)','(.+)'\\)").matchEntire(lastUrl(a))!!.groupValues
        // The video is only checked to exist, since the stub records an empty file; the second
        // path must point to a non-empty file.
        assertTrue(File(StorageUtils.getSaveDir(a), sent[1]).exists() && File(sent[2]).length() > 0)
    }

    @Test
    fun closingCameraSendsNothing() {
        val a = web()
        press(a, choose(a, "image/*", CAMERA), 0)
        // Close sent nothing, so the page still shows the first address loaded.
        assertEquals("http://portal.example/", lastUrl(a))
    }

    @Test
    fun fileUriComesFromProvider() {
        val uri = web().createFileUri("jpg")
        assertEquals("org.cn.hnslgc.mappweb.fileProvider", uri.authority)
        // The path is external followed by a digit name with the requested extension.
        assertTrue(uri.toString().matches(Regex("content://[^/]+/external/\\d+\\.jpg")))
    }

    @Test
    fun nameIsEscapedForPage() {
        val a = web()
        val started = choose(a, "image/*", CAMERA)
        // The result comes in directly, with no camera screen, to feed a name holding a quote, a
        // backslash and a newline.
        shadowOf(a).receiveResult(started, Activity.RESULT_OK, Intent().putExtra("name", "it's\\x\n.jpeg"))
        assertEquals("javascript:onChooseImage('it\\'s\\\\x\\n.jpeg')", lastUrl(a))
    }

    @Test
    fun closedScreenLetsGoOfPage() {
        // Built with no address extra; destroy runs the screen's teardown.
        val screen = Robolectric.buildActivity(WebViewActivity::class.java).setup()
        // The shadow is taken before destroy, so the checks do not rely on the screen still
        // holding its WebView.
        val webView = shadowOf(screen.get().webView)
        screen.destroy()
        assertNull(webView.getJavascriptInterface("sys"))
        assertTrue(webView.wasDestroyCalled())
    }
}
