/*
 * Checks with Robolectric how MainActivity starts on a fresh install and for a returning user.
 * Each test first calls AppHost.startDevice, then launches the activity and reads the stored ids
 * through AppPreferenceHelper and the WebView through its Robolectric shadow. On a fresh install
 * the ids must be made during launch. For a returning user, AppHost.storeIds seeds them first, and
 * launch must reuse them and write them as cookies for the portal domain.
 */
package com.garlatro.android

import android.webkit.CookieManager
import android.webkit.WebSettings
import com.garlatro.android.AppHost.webView
import com.garlatro.android.data.pref.AppPreferenceHelper
import com.garlatro.android.ui.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    private val home = "https://community.matrimony.example/"
    /**
     * This is a getter, so each access calls getInstance after setUp has run, not while the test
     * object is being built.
     */
    private val prefs get() = AppPreferenceHelper.getInstance(AppHost.app)

    @Before
    fun setUp() = AppHost.startDevice()

    @Test
    fun freshInstallStoresTheIdsThenLandsHome() {
        val webView = AppHost.launch().get().webView()

        assertNull(prefs.fcmToken) // no FCM server here: the token fails
        assertTrue(prefs.instanceId!!.isNotEmpty())
        val deviceId = prefs.deviceUniqueId!!
        // UUID.fromString throws IllegalArgumentException on a malformed string, so this line
        // fails the test unless the id is a UUID.
        UUID.fromString(deviceId) // no advertising ID here: a random UUID
        AppHost.analyticsEvent("DEVICE_ID_GENERATED_UNIQUE")

        assertEquals(home, shadowOf(webView).lastLoadedUrl)
        assertNotNull(shadowOf(webView).getJavascriptInterface("fsNativeApp"))
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(webView.settings.domStorageEnabled)
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.settings.mixedContentMode)
        assertTrue(webView.settings.userAgentString.endsWith(" PortalAndroid/3.7.0 com.example.portal"))
        assertTrue("deviceId=$deviceId" in CookieManager.getInstance().getCookie(".matrimony.example"))
    }

    @Test
    fun returningUserReusesTheStoredIds() {
        AppHost.storeIds()

        // Nothing to fetch: onDeviceReady runs within onCreate
        val webView = Robolectric.buildActivity(MainActivity::class.java).setup().get().webView()

        assertEquals(home, shadowOf(webView).lastLoadedUrl)
        assertEquals("device-1", prefs.deviceUniqueId)
        val cookies = CookieManager.getInstance().getCookie(".matrimony.example")
        // Each expected pair is checked on its own, with the whole cookie string as the failure
        // message, so the order of the cookies does not matter.
        for (cookie in listOf("gcmToken=token-1", "deviceId=device-1", "fb_instance_id=instance-1")) {
            assertTrue(cookies, cookie in cookies)
        }
    }
}
