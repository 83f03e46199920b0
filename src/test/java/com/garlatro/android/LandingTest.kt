/*
 * Checks which page MainActivity loads for deep links, notifications and a stored first-launch
 * link. It also checks how its WebView clients handle loading, errors, outside links and file
 * picks, and how the back key behaves.
 */
package com.garlatro.android

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.ClipData
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebViewClient
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import com.garlatro.android.AppHost.webView
import com.garlatro.android.data.pref.AppPreferenceHelper
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/**
 * Each test launches with its own intent after the same device setup.
 */
@RunWith(RobolectricTestRunner::class)
class LandingTest {
    /**
     * The app's start page, which every test expects as the fallback load.
     */
    private val home = "https://community.matrimony.example/"

    @Before
    fun setUp() {
        AppHost.startDevice()
        AppHost.storeIds()
    }

    private fun view(url: String) = Intent(Intent.ACTION_VIEW, Uri.parse(url))

    @Test
    fun deepLinkLoadsAppUrlsOnlyAndLandsAgainOnNewIntent() {
        // A link on the app's own origin loads exactly as given.
        val controller = AppHost.launch(view("https://community.matrimony.example/profile/42"))
        val webView = controller.get().webView()
        assertEquals("https://community.matrimony.example/profile/42", shadowOf(webView).lastLoadedUrl)

        // A link to another host arriving through onNewIntent is not loaded; the home page loads
        // instead.
        controller.newIntent(view("https://evil.example/x"))
        assertEquals(home, shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun notificationLoadsItsUrlAndCancelsIt() {
        val notifications = AppHost.app.getSystemService(NotificationManager::class.java)!!
        // Posts notification 7, which the launch intent below asks the app to cancel.
        notifications.notify(7, Notification.Builder(AppHost.app, "offers").setSmallIcon(android.R.drawable.star_on).build())
        // The extras use the keys defined in NotificationKeys.
        val intent = Intent().putExtra("notification_type_id", "3")
            .putExtra("url", "https://community.matrimony.example/inbox")
            .putExtra("cancel_notification", true)
            .putExtra("notification_id", 7)

        val webView = AppHost.launch(intent).get().webView()

        assertEquals("https://community.matrimony.example/inbox", shadowOf(webView).lastLoadedUrl)
        // cancel_notification with notification_id 7 removes that notification.
        assertNull(shadowOf(notifications).getNotification(7))
        // Opening logs both notification_opened and notification_click.
        AppHost.analyticsEvent("notification_opened")
        AppHost.analyticsEvent("notification_click")
    }

    @Test
    fun storedDeepLinkLoadsOnTheFirstLaunchOnly() {
        // commit writes synchronously, so the link is stored before the launch reads it.
        AppHost.app.getSharedPreferences(AppPreferenceHelper.PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putString("af_dp", "https://community.matrimony.example/offer").commit()

        val controller = AppHost.launch()
        val webView = controller.get().webView()
        assertEquals("https://community.matrimony.example/offer", shadowOf(webView).lastLoadedUrl)

        // A later intent without a URL loads home, not the stored link again.
        controller.newIntent(Intent())
        assertEquals(home, shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun loaderShowsWhileAPageLoadsAndAnErrorToasts() {
        val activity = AppHost.launch().get()
        val webView = activity.webView()
        val client = shadowOf(webView).webViewClient
        val loader = activity.requireViewById<View>(R.id.actMain_loader)

        // The client's callbacks are called directly: starting a page shows the loader and
        // finishing one hides it with GONE.
        client.onPageStarted(webView, home, null)
        assertEquals(View.VISIBLE, loader.visibility)
        client.onPageFinished(webView, home)
        assertEquals(View.GONE, loader.visibility)
        // A load error shows a toast instead of a page.
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "no host", home)
        assertEquals("Failed loading app!", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun externalSchemesAndOutsideSitesOpenOutsideAndAppLinksLoadInside() {
        val webView = AppHost.launch().get().webView()
        val client = shadowOf(webView).webViewClient

        // A phone link, a payment link and an outside site are each handed to a view intent with
        // the same URL, while the web view stays on home.
        for (url in listOf("tel:123", "upi://pay?pa=x", "https://other.example/page")) {
            assertTrue(client.shouldOverrideUrlLoading(webView, url))
            val started = shadowOf(AppHost.app).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, started.action)
            assertEquals(url, started.dataString)
            assertEquals(home, shadowOf(webView).lastLoadedUrl)
        }
        // A URL on the app's own origin is loaded inside the web view.
        client.shouldOverrideUrlLoading(webView, "https://community.matrimony.example/search")
        assertEquals("https://community.matrimony.example/search", shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun fileChooserHandsThePickedFilesOrNullToThePage() {
        val activity = AppHost.launch().get()
        val webView = activity.webView()
        val chrome = shadowOf(webView).webChromeClient
        // Starting with an empty array, not null, lets the null check below prove that the
        // callback was called.
        var picked: Array<Uri>? = emptyArray()
        val callback = ValueCallback<Array<Uri>> { picked = it }

        // The activity is expected to start a chooser for result with request code 1.
        chrome.onShowFileChooser(webView, callback, FileChooser)
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(1, request.requestCode)
        assertEquals(Intent.ACTION_CHOOSER, request.intent.action)
        val files = Intent().apply {
            clipData = ClipData.newRawUri("files", Uri.parse("content://docs/1")).apply {
                addItem(ClipData.Item(Uri.parse("content://docs/2")))
            }
        }
        // Two picked files arrive as ClipData items and reach the page in order.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, files)
        assertArrayEquals(arrayOf(Uri.parse("content://docs/1"), Uri.parse("content://docs/2")), picked)

        chrome.onShowFileChooser(webView, callback, FileChooser)
        // A cancelled pick hands null to the page, clearing the earlier result.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertNull(picked)
    }

    @Test
    fun backKeyCancelsPaymentGoesBackOrConfirmsExit() {
        val activity = AppHost.launch().get()
        val webView = activity.webView()
        val history = shadowOf(webView)
        fun back() {
            activity.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
            // Waiting past the window keeps the next back press from counting as a double press.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) // past the double-press window
        }
        fun yes(title: String) {
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            // Checks the dialog's title before confirming, so the test knows which case ran.
            assertEquals(title, dialog.requireViewById<android.widget.TextView>(androidx.appcompat.R.id.alertTitle).text)
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }

        // On a payment status page, back asks "Cancel Payment?" first, and confirming goes back
        // once.
        listOf(home, "$home/payment", "$home/payment/status").forEach(history::pushEntryToHistory)
        back()
        assertEquals(0, history.goBackInvocations)
        yes("Cancel Payment?")
        assertEquals(1, history.goBackInvocations)

        webView.clearHistory()
        // On an ordinary page with history, back goes back at once, with no dialog, and the
        // activity stays open.
        listOf(home, "$home/search", "$home/profile/42").forEach(history::pushEntryToHistory)
        back()
        assertEquals(2, history.goBackInvocations)
        assertFalse(activity.isFinishing)

        webView.clearHistory()
        // With only home and one page in history, back asks to confirm exit, and confirming
        // finishes the activity without going back.
        listOf(home, "$home/search").forEach(history::pushEntryToHistory)
        back()
        yes("Confirm exit?")
        assertEquals(2, history.goBackInvocations)
        assertTrue(activity.isFinishing)
    }

    /**
     * Minimal chooser parameters: multiple files of any type, with a plain GET_CONTENT intent.
     */
    private object FileChooser : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN_MULTIPLE
        override fun getAcceptTypes() = arrayOf("*/*")
        override fun isCaptureEnabled() = false
        override fun getTitle() = null
        override fun getFilenameHint() = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
    }
}
