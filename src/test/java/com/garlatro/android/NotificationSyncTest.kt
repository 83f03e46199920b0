/*
 * Drives login from the page through the fsNativeApp JavaScript interface, then checks what is
 * posted to the tracking endpoint and what is stored in preferences. setUp starts a
 * TrackingEndpoint on a MockWebServer and sets the tracking.base.url property to its URL, before
 * the device starts and the activity launches with seeded ids. It then sets the actkn cookie and
 * takes the bridge object from the WebView shadow. The result of onLogin reaches
 * AppPreferenceHelper later, from the worker it starts. For that reason the tests wait on a
 * preference or request-count condition instead of checking right after the call.
 */
package com.garlatro.android

import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Looper
import android.webkit.CookieManager
import com.garlatro.android.AppHost.webView
import com.garlatro.android.data.pref.AppPreferenceHelper
import com.garlatro.android.ui.main.MainActivity
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.TrackingEndpoint

@RunWith(RobolectricTestRunner::class)
class NotificationSyncTest {
    private val endpoint = TrackingEndpoint()
    private lateinit var server: MockWebServer
    private lateinit var bridge: MainActivity.JsInterface
    private val prefs get() = AppPreferenceHelper.getInstance(AppHost.app)
    private val notifications get() = AppHost.app.getSystemService(NotificationManager::class.java)!!

    @Before
    fun setUp() {
        server = endpoint.start()
        System.setProperty("tracking.base.url", server.url("/").toString())
        AppHost.startDevice()
        AppHost.storeIds()
        val activity = AppHost.launch().get()
        CookieManager.getInstance().setCookie(".matrimony.example", "actkn=a1; path=/") // the portal's login sets it
        // The cast throws ClassCastException if the object registered as fsNativeApp is not a
        // MainActivity.JsInterface.
        bridge = shadowOf(activity.webView()).getJavascriptInterface("fsNativeApp") as MainActivity.JsInterface
    }

    @After
    fun tearDown() = server.shutdown()

    /** Logs in, which runs the worker, and waits until its post has been [handled]. */
    private fun login(handled: () -> Boolean) {
        bridge.onLogin("""{"memberlogin":"M1","gender":"F"}""")
        AppHost.waitFor(handled)
    }

    @Test
    fun loginPostsTheChannelsAndTheSwitchAndStoresThemOnceRecorded() {
        login { prefs.notificationGlobalSwitch != null }

        // getValue throws NoSuchElementException when no post was recorded for device-1, the id
        // seeded by storeIds. So this line also asserts the post's device_id.
        val posted = endpoint.settings.getValue("device-1")
        assertTrue(posted["system_settings"].asBoolean)
        assertEquals("IMPORTANCE_HIGH", posted["channel"].asJsonObject["file_download_channel"].asJsonObject["priority"].asString)
        // The stored state maps each channel id to its importance name. It holds only
        // file_download_channel, the one channel present before this test adds any.
        assertEquals(hashMapOf("file_download_channel" to "IMPORTANCE_HIGH"), prefs.notificationSettingState)
        assertEquals("true", prefs.notificationGlobalSwitch)
    }

    @Test
    fun onlyChangesArePostedAndOnlyARecordedPostIsStored() {
        // A second channel, so that a later change of importance on it shows up as its own post.
        notifications.createNotificationChannel(NotificationChannel("offers", "Offers", NotificationManager.IMPORTANCE_DEFAULT))
        login { prefs.notificationSettingState != null }
        // The request count after the first login. The later logins are measured against it.
        val posts = server.requestCount

        bridge.onLogin("""{"memberlogin":"M1","gender":"F"}""") // nothing changed
        // The state matches what is stored, so no request was added.
        assertEquals(posts, server.requestCount)

        notifications.createNotificationChannel(NotificationChannel("offers", "Offers", NotificationManager.IMPORTANCE_LOW))
        login { prefs.notificationSettingState!!["offers"] == "IMPORTANCE_LOW" }
        val channels = endpoint.settings.getValue("device-1")["channel"].asJsonObject
        // The post carries only the changed channel, and leaves out file_download_channel, which
        // did not change.
        assertEquals(setOf("offers"), channels.keySet())
        assertEquals("IMPORTANCE_LOW", channels["offers"].asJsonObject["priority"].asString)

        prefs.deviceUniqueId = "" // the endpoint records nothing, answers action_status false
        notifications.createNotificationChannel(NotificationChannel("offers", "Offers", NotificationManager.IMPORTANCE_MIN))
        // posts + 2 counts the IMPORTANCE_LOW post and this IMPORTANCE_MIN one. The unchanged
        // login added none.
        login { server.requestCount == posts + 2 }
        repeat(50) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) } // the answer is handled by now
        assertFalse(endpoint.settings.containsKey(""))
        // The endpoint answered false, so the stored state stays at IMPORTANCE_LOW rather than
        // MIN. Preferences are updated only for a post the endpoint recorded.
        assertEquals("IMPORTANCE_LOW", prefs.notificationSettingState!!["offers"])
    }
}
