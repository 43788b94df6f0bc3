/*
 * Gives the app's media folder, creating it on every call, and files inside it;
 * getExternalFilesDir is null when external storage is unavailable.
 */
package utils

import android.content.Context
import java.io.File

object StorageUtils {

    // Where photos and videos go: the app's external files folder, else its files folder.
    fun getSaveDir(context: Context): String =
        (context.getExternalFilesDir(null) ?: context.filesDir).apply { mkdirs() }.absolutePath

    fun getFile(context: Context, name: String) = File(getSaveDir(context), name)
}
