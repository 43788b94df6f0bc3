// Stand-in for the camera library's listener types (served by no registry here).
package f

import android.graphics.Bitmap

// The left (close) button was pressed.
interface b_2 {
    fun a()
}

// Camera errors.
interface c_2 {
    fun a()
    fun b()
}

interface d_2 {
    // A photo was taken.
    fun a(bitmap: Bitmap?)

    // A video was recorded: its path and first frame.
    fun b(url: String?, bitmap: Bitmap?)
}
