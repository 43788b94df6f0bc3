/*
 * Window helpers for the status bar: make it transparent with content drawn beneath it, switch its
 * icon contrast, set its colour, and read its height from the system dimension.
 */
package utils

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.os.Build
import android.view.View
import android.view.WindowManager

object StatusBarUtils {

    // A transparent status bar with the content drawn under it.
    fun setTransparent(activity: Activity) {
        activity.window.run {
            // statusBarColor only takes effect with the translucent flag cleared and system bar
            // backgrounds drawn by the window.
            clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            // or keeps the flags already set; LAYOUT_FULLSCREEN puts content under the bar and
            // LAYOUT_STABLE keeps the insets steady.
            decorView.systemUiVisibility = decorView.systemUiVisibility or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            statusBarColor = Color.TRANSPARENT
        }
    }

    // Dark status-bar icons when light is true; false where the platform can't change them.
    fun setLightMode(activity: Activity, light: Boolean): Boolean {
        // SYSTEM_UI_FLAG_LIGHT_STATUS_BAR exists only from API 23 (M).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return false
        val decorView = activity.window.decorView
        val flags = decorView.systemUiVisibility
        decorView.systemUiVisibility = if (light) {
            flags or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        } else {
            // Clears only the light-bar bit and leaves the other flags alone.
            flags and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
        }
        return true
    }

    /**
     * The colour shows only once the window draws system bar backgrounds, as setTransparent
     * arranges.
     */
    fun setColor(activity: Activity, color: Int) {
        activity.window.statusBarColor = color
    }

    fun getStatusBarHeight(context: Context): Int {
        // getIdentifier returns 0 when the resource is absent, giving a height of 0.
        val id = context.resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (id > 0) context.resources.getDimensionPixelSize(id) else 0
    }
}
