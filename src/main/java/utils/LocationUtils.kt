/*
 * Gets one location fix and reports it, then its geocoded address, to a single listener on a
 * process-wide instance. Callers get the instance, set the listener, then call start. Results
 * arrive as onLocation followed by onAddress, or as onFailed alone when no provider is enabled.
 */
package utils

import android.annotation.SuppressLint
import android.content.Context
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import java.io.IOException

class LocationUtils private constructor(private val context: Context) {

    interface Listener {
        fun onLocation(lng: Double, lat: Double)
        fun onFailed()
        fun onAddress(address: Address?)
    }

    /**
     * Only one listener is held; setting another replaces it, and with none set every result is
     * dropped.
     */
    private var listener: Listener? = null

    fun setListener(listener: Listener) {
        this.listener = listener
    }

    // One fix through an enabled provider, GPS first: the last known one, else one update.
    @SuppressLint("MissingPermission")
    fun start() {
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val provider = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .firstOrNull { manager.isProviderEnabled(it) }
        // Returns after onFailed; with no listener it just returns, and no request is made.
        if (provider == null) return listener?.onFailed() ?: Unit
        val last = manager.getLastKnownLocation(provider)
        // The update callback is delivered on the main looper; a stored last fix, however old, is
        // reported at once instead.
        if (last != null) report(last) else manager.requestSingleUpdate(provider, { report(it) }, Looper.getMainLooper())
    }

    private fun report(location: Location) {
        listener?.onLocation(location.longitude, location.latitude)
        // getFromLocation is synchronous; an IOException or no match gives onAddress(null), after
        // the coordinates have already gone out.
        val address = try {
            Geocoder(context).getFromLocation(location.latitude, location.longitude, 1)?.firstOrNull()
        } catch (e: IOException) {
            null
        }
        listener?.onAddress(address)
    }

    companion object {
        @SuppressLint("StaticFieldLeak")
        private var instance: LocationUtils? = null

        /**
         * Keeps the application context, not the caller's, so the instance does not hold an
         * activity; the first call creates it and later contexts are ignored.
         */
        fun getInstance(context: Context) =
            instance ?: LocationUtils(context.applicationContext).also { instance = it }
    }
}
