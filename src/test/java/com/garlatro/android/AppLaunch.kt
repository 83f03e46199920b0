/*
 * Runs one launch against a local stub of the tracking endpoint and prints the loaded page,
 * cookies and device ID. Preferences are restored before the launch and saved after the device ID
 * reaches disk.
 */
package com.garlatro.android

import android.webkit.CookieManager
import com.garlatro.android.AppHost.webView
import com.garlatro.android.data.pref.AppPreferenceHelper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * README's start: `mvn -q test -Dtest=AppLaunch`. Launches the app in Robolectric and prints what
 * it did. The stored preferences are kept in target/launch/ between runs (delete it for a fresh
 * install).
 */
@RunWith(RobolectricTestRunner::class)
class AppLaunch {
    @Test
    fun launch() {
        val endpoint = stubs.TrackingEndpoint().start()
        // Set before the app starts, because RemoteDataSource reads the property only when it is
        // built.
        System.setProperty("tracking.base.url", endpoint.url("/").toString())
        val kept = File("target/launch/${AppPreferenceHelper.PREFS_NAME}.xml")
        val prefs = File(AppHost.app.dataDir, "shared_prefs/${AppPreferenceHelper.PREFS_NAME}.xml")
        // Restoring the saved file before launch makes the app see a returning install.
        if (kept.exists()) kept.copyTo(prefs, overwrite = true)

        AppHost.startDevice()
        val activity = AppHost.launch().get()

        println("loaded:    " + shadowOf(activity.webView()).lastLoadedUrl)
        println("cookies:   " + CookieManager.getInstance().getCookie(".matrimony.example"))
        // The launch has stored a device ID by now, since a fresh run has to create one before
        // loading a page.
        val deviceId = AppPreferenceHelper.getInstance(activity).deviceUniqueId!!
        println("device ID: $deviceId")
        // The preferences are written with apply, so the file lags behind memory; copying it
        // before the ID appears would lose it.
        AppHost.waitFor { prefs.exists() && deviceId in prefs.readText() }
        prefs.copyTo(kept, overwrite = true)
        // Stopping the stub frees its port for the next run.
        endpoint.shutdown()
    }
}
