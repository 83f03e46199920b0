/*
 * Supplies a device identifier and reads single cookies from the WebView cookie store.
 * getOrCreateDeviceId first asks Google Play services for the advertising id. If that yields
 * nothing, it substitutes a fresh random UUID, so repeated calls without an advertising id return
 * different values. Both id methods are synchronized on the object, so concurrent callers run one
 * at a time.
 */
package app.util

import android.content.Context
import android.text.TextUtils
import android.webkit.CookieManager
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import java.io.IOException
import java.util.UUID

internal object DeviceIdentity {
    @Synchronized
    private fun fetchAdvertisingId(context: Context): String? {
        var deviceId: String? = null
        var adInfo: AdvertisingIdClient.Info? = null
        try {
            // If Play services is unavailable or the call fails with an I/O error, the error is
            // printed and adInfo stays null.
            adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context)
        } catch (ex: GooglePlayServicesNotAvailableException) { //Google Play Services is not available entirely
            ex.printStackTrace()
        } catch (ex: IOException) {
            ex.printStackTrace()
        }
        try {
            // When adInfo is null the forced unwrap throws; the exception is caught, so the method
            // returns null.
            deviceId = adInfo!!.id
        } catch (npex: NullPointerException) {
            npex.printStackTrace()
        }
        return deviceId
    }

    fun getCookieValue(name: String): String? {
        var cookieValue: String? = null
        val cookie = CookieManager.getInstance().getCookie(".matrimony.example")
        // Prefixing "; " lets the first cookie match the same pattern as later ones. Example: for
        // the cookie string a=1; b=2 and name b, the first split keeps 2 and the second split cuts
        // at the next semicolon, giving 2.
        if (cookie != null && "; $cookie".contains("; $name=")) cookieValue =
            "; $cookie".split("; $name=")[1].split(";")[0]
        return cookieValue
    }

    @Synchronized
    fun getOrCreateDeviceId(
        context: Context,
        fallbackId: String?
    ): String? {

        var deviceId = fetchAdvertisingId(context)
        // A null or empty advertising id is replaced with a random UUID string.
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = UUID.randomUUID().toString()
        }
        return if (!TextUtils.isEmpty(deviceId)) {
            deviceId
        } else {
            fallbackId
        }
    }
}
