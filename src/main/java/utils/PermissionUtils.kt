/*
 * Asks for runtime permissions only when some are missing, registering a fresh one-shot launcher
 * on the activity's result registry for each request and removing it once answered.
 */
package utils

import android.content.pm.PackageManager
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat

object PermissionUtils {

    /**
     * Each request gets its own registry key, such as permissions#0, then permissions#1.
     */
    private var requests = 0

    // Calls back with whether all were granted, the ones refused, and each one's answer.
    fun request(
        activity: ComponentActivity,
        permissions: Array<String>,
        callback: (granted: Boolean, denied: List<String>, status: Map<String, Boolean>) -> Unit
    ) {
        val status = permissions.associateWith {
            ContextCompat.checkSelfPermission(activity, it) == PackageManager.PERMISSION_GRANTED
        }
        // Already granted, or an empty array, answers at once with no dialog.
        if (status.values.all { it }) return callback(true, emptyList(), status)
        // Declared first so the result lambda can unregister the launcher it belongs to.
        var launcher: ActivityResultLauncher<Array<String>>? = null
        launcher = activity.activityResultRegistry.register(
            "permissions#${requests++}", ActivityResultContracts.RequestMultiplePermissions()
        ) { result ->
            launcher?.unregister()
            // A permission missing from the result counts as denied: with CAMERA and RECORD_AUDIO
            // asked and only CAMERA=true back, denied is [RECORD_AUDIO] and granted is false.
            val denied = permissions.filter { result[it] != true }
            callback(denied.isEmpty(), denied, permissions.associateWith { result[it] == true })
        }
        launcher.launch(permissions)
    }
}
