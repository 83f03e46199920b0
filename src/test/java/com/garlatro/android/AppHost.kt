/*
 * Shared setup for Robolectric tests: startDevice prepares the platform pieces, storeIds seeds the
 * preferences, and launch starts MainActivity. waitFor and analyticsEvent let a test wait for work
 * the app finishes on other threads.
 */
package com.garlatro.android

import android.Manifest
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.util.Log
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.garlatro.android.data.pref.AppPreferenceHelper
import com.garlatro.android.ui.main.MainActivity
import com.google.android.gms.measurement.AppMeasurementService
import com.google.firebase.provider.FirebaseInitProvider
import com.google.firebase.sessions.SessionLifecycleService
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog

/**
 * Does the device's part that Robolectric leaves out (BUILD-NOTES): the manifest's content
 * providers, the normal permissions, a real binder for the measurement service (none for the
 * sessions service), WorkManager's startup. Then launches the app as Android would.
 */
object AppHost {
    /**
     * The Robolectric test application, shared by every helper here.
     */
    val app: Application get() = ApplicationProvider.getApplicationContext()

    /**
     * Call once per test before launch, since Firebase and WorkManager must be ready when
     * MainActivity starts.
     */
    fun startDevice() {
        ShadowLog.setLoggable("FA", Log.VERBOSE) // Firebase Analytics then logs each event it records
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE)
        // Before Firebase starts: Robolectric would connect Firebase Sessions' client with a null
        // binder; its send then throws on a Firebase thread and Crashlytics, finding no default
        // handler, calls System.exit(1).
        shadowOf(app).declareComponentUnbindable(ComponentName(app, SessionLifecycleService::class.java))
        // Creates the default FirebaseApp, which AnalyticsLogger.logEvent needs.
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "com.garlatro.android.firebaseinitprovider")
        val measurement = ComponentName(app, AppMeasurementService::class.java)
        // The binder comes from a real AppMeasurementService. Registering it for that component
        // lets Firebase Analytics record events and log them under "FA".
        val binder = Robolectric.setupService(AppMeasurementService::class.java)
            .onBind(Intent("com.google.android.gms.measurement.START").setComponent(measurement))
        shadowOf(app).setComponentNameAndServiceForBindService(measurement, binder)
        // SynchronousExecutor runs enqueued work on the calling thread. Initialising before launch
        // lets the app and BridgeTest call WorkManager.getInstance.
        WorkManagerTestInitHelper.initializeTestWorkManager(
            app, Configuration.Builder().setExecutor(SynchronousExecutor()).build()
        )
    }

    /** Stores a returning user's FCM token, instance ID and device ID: a launch then fetches nothing. */
    fun storeIds() = AppPreferenceHelper.getInstance(app).apply {
        // BridgeTest's getData test expects these same token and device values.
        fcmToken = "token-1"
        instanceId = "instance-1"
        deviceUniqueId = "device-1"
    }

    /** Launches MainActivity and waits until onDeviceReady has loaded a page. */
    fun launch(intent: Intent? = null): ActivityController<MainActivity> {
        // setup runs the activity through create, start and resume. The first page loads later,
        // after background work posts back to the main looper.
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        // lastLoadedUrl stays null until the activity's first loadUrl.
        waitFor { shadowOf(controller.get().webView()).lastLoadedUrl != null }
        return controller
    }

    /** Runs the main looper until [done] holds (background work posts to it), at most 20 s. */
    fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            // Fails the test with "timed out" once the 20 s deadline passes.
            check(System.currentTimeMillis() < end) { "timed out" }
            // Running posted tasks and then sleeping briefly gives background threads time to post
            // more.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /** What Firebase Analytics recorded of the app's event [name], once it has. */
    fun analyticsEvent(name: String): String {
        var event: String? = null
        waitFor {
            // The trailing comma keeps a name from matching a longer one, so "plan_viewed" does
            // not match an event named "plan_viewed_x".
            event = ShadowLog.getLogsForTag("FA").map { it.msg }.firstOrNull { "origin=app,name=$name," in it }
            event != null
        }
        // waitFor returns only once event is set, so it is non-null here.
        return event!!
    }

    /**
     * Tests reach the web view through this extension; it throws if the layout lacks the ID.
     */
    fun MainActivity.webView(): android.webkit.WebView = requireViewById(R.id.actMain_webView)
}
