/*
 * Drives MainActivity's JavaScript bridge directly, the way the page would call it. Each test
 * checks the bridge's side effects: started intents, preferences, cookies, files, notifications,
 * toasts, analytics logs and JavaScript sent back to the web view.
 */
package com.garlatro.android

import android.Manifest
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import android.util.Base64
import android.webkit.CookieManager
import android.widget.Toast
import androidx.work.WorkManager
import com.appsflyer.AppsFlyerLib
import com.garlatro.android.AppHost.webView
import com.garlatro.android.data.pref.AppPreferenceHelper
import com.garlatro.android.ui.main.MainActivity
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.karumi.dexter.DexterActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.io.ByteArrayOutputStream
import java.io.File

/**
 * Every test starts from a launched activity with stored IDs, so no launch-time fetch interferes.
 */
@RunWith(RobolectricTestRunner::class)
class BridgeTest {
    private lateinit var activity: MainActivity
    private lateinit var bridge: MainActivity.JsInterface
    private val app get() = AppHost.app
    /**
     * Reads the preference file directly, to see what the bridge stored without going through
     * AppPreferenceHelper.
     */
    private val prefs get() = app.getSharedPreferences(AppPreferenceHelper.PREFS_NAME, Context.MODE_PRIVATE)

    @Before
    fun setUp() {
        AppHost.startDevice()
        AppHost.storeIds()
        activity = AppHost.launch().get()
        // The interface is fetched by the name the page uses, "fsNativeApp".
        bridge = shadowOf(activity.webView()).getJavascriptInterface("fsNativeApp") as MainActivity.JsInterface
    }

    /**
     * Runs the tasks that bridge calls post to the main thread.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Gives the package manager a WhatsApp share activity, so WhatsappShareHelper's
     * resolveActivity finds one.
     */
    private fun installWhatsapp() {
        val share = ComponentName("com.whatsapp", "com.whatsapp.ShareActivity")
        shadowOf(app.packageManager).addActivityIfNotPresent(share)
        shadowOf(app.packageManager).addIntentFilterForActivity(share, IntentFilter(Intent.ACTION_SEND).apply {
            // resolveActivity only matches activities in the DEFAULT category, so the filter needs
            // it.
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataType("text/plain")
            addDataType("image/jpeg")
        })
    }

    @Test
    fun getDataGivesTheDeviceInfo() {
        // The device and token values come from AppHost.storeIds.
        val data = JSONObject(bridge.getData())
        assertEquals("3.7.0", data["appVersion"])
        assertEquals("android", data["os"])
        assertEquals("device-1", data["deviceId"])
        assertEquals("token-1", data["gcmToken"])
    }

    @Test
    fun upiAppsAreListedAndOpened() {
        // Registers two apps that handle the payment view intent, named a and b.
        for (name in listOf("a", "b")) {
            shadowOf(app.packageManager).addResolveInfoForIntent(
                Intent(Intent.ACTION_VIEW, Uri.parse("upi://pay")),
                ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = name; this.name = "Pay" } }
            )
        }
        // Package names are joined with commas in the order the query returns them.
        assertEquals("a,b", bridge.getInstalledUPIApps())

        // The chosen package is set on the intent, so only app b can receive it.
        bridge.invokeUPIApp("upi://pay?pa=x", "b")
        val started = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("upi://pay?pa=x", started.dataString)
        assertEquals("b", started.`package`)
    }

    @Test
    fun downloadBlobSavesToDownloadsAndNotifies() {
        // The first insert into Downloads gets row 1 here, so the bytes written to that row land
        // in saved.
        val resolver = shadowOf(app.contentResolver)
        val saved = ByteArrayOutputStream()
        val downloads = MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        resolver.registerOutputStream(Uri.withAppendedPath(downloads, "1"), saved)

        // DEFAULT Base64 adds line breaks, which the bridge's decoding has to accept.
        bridge.downloadBlob(Base64.encodeToString("hello".toByteArray(), Base64.DEFAULT), "a.pdf")

        // Exactly one Downloads row, named after the file, holds the decoded bytes.
        val row = resolver.insertStatements.single()
        assertEquals(downloads, row.uri)
        assertEquals("a.pdf", row.contentValues.getAsString(MediaStore.Downloads.DISPLAY_NAME))
        assertEquals("hello", saved.toString())
        // Completion is announced by a notification on the download channel and by a toast.
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("file_download_channel", notification.channelId)
        assertEquals("Download complete", shadowOf(notification).contentTitle)
        assertEquals("Downloaded: a.pdf", ShadowToast.getTextOfLatestToast())

        // Android 9 and older write a new file to Downloads themselves
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.P)
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        val folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        folder.mkdirs() // in external storage, as on a device
        // Points external storage at the folder's parent, so the public Downloads directory
        // resolves to the folder just made.
        ShadowEnvironment.setExternalStorageDirectory(folder.parentFile!!.toPath())
        bridge.downloadBlob(Base64.encodeToString("hi".toByteArray(), Base64.DEFAULT), "b.pdf")
        val file = File(folder, "b.pdf")
        // On this path the decoded bytes are written straight into the file.
        assertEquals("hi", file.readText())
        assertEquals("Downloaded: b.pdf", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun inAppReviewFailureIsLogged() {
        // Here the review request fails, and the activity logs that under its class tag.
        bridge.askForInAppReview()
        // The failure arrives through a listener that posts to the main looper, so the test waits
        // for it.
        AppHost.waitFor {
            ShadowLog.getLogsForTag("MainActivity").any { it.msg == "askForInAppReview: Request review flow failed" }
        }
    }

    @Test
    fun profileTextGoesToWhatsappOrThePageHearsItIsMissing() {
        // An empty img means text only, and with WhatsApp not installed the page's
        // whatsappNotFound() is called.
        bridge.shareProfileOverWhatsapp("""{"msg":"hi","img":""}""")
        // evaluateJavascript is posted to the main thread, so it runs only after idle.
        idle()
        assertEquals("javascript: whatsappNotFound()", shadowOf(activity.webView()).lastEvaluatedJavascript)

        installWhatsapp()
        bridge.shareProfileOverWhatsapp("""{"msg":"hi","img":""}""")
        // Once installed, the same call starts a text-only send intent to WhatsApp.
        val sent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, sent.action)
        assertEquals("com.whatsapp", sent.`package`)
        assertEquals("hi", sent.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun profilePictureIsSavedAndSharedThroughTheFileProvider() {
        installWhatsapp()
        // Granted up front, so the Dexter request below reports the permission as held.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        // NO_WRAP keeps line breaks out of the data URL.
        val img = "data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP)

        bridge.shareProfileOverWhatsapp(JSONObject().put("msg", "hi").put("img", img).toString())
        // Dexter asks through its own activity, which Android would start
        Robolectric.buildActivity(DexterActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        var sent: Intent? = null
        // nextStartedActivity consumes what it returns. Dexter's intent was taken above, so this
        // waits for the share intent.
        AppHost.waitFor { sent = shadowOf(app).nextStartedActivity; sent != null }

        // The image is saved under cacheDir as cache/ProfilePic.JPEG before it is shared.
        assertTrue(File(app.cacheDir, "cache/ProfilePic.JPEG").length() > 0)
        assertEquals("com.whatsapp", sent!!.`package`)
        assertEquals("image/jpeg", sent!!.type)
        // The shared URI is the FileProvider's content URI for that cached file, not a file path.
        assertEquals(
            Uri.parse("content://com.sangam.jain.fileprovider/cache/ProfilePic.JPEG"),
            sent!!.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
        )
    }

    @Test
    fun loginStoresTheMemberAndSyncsSettingsAndLogoutClearsIt() {
        // The cookie value is percent-encoded; onLogin is expected to store it decoded.
        CookieManager.getInstance().setCookie(".matrimony.example", "actkn=a%20b; path=/")

        // onLogin stores the member ID and gender from its JSON and the decoded token.
        bridge.onLogin("""{"memberlogin":"M1","gender":"F"}""")
        assertEquals("M1", prefs.getString("member_login_id", null))
        assertEquals("F", prefs.getString("gender", null))
        assertEquals("a b", prefs.getString("abc_token", null))
        // It also enqueues exactly one work item tagged NotificationStateChangeWorker.
        val work = WorkManager.getInstance(app).getWorkInfosByTag("NotificationStateChangeWorker").get()
        assertEquals(1, work.size)

        // logout runs partly on the main thread, so its results are checked only after idle.
        bridge.logout()
        idle()
        // Logout writes empty strings instead of removing the keys.
        assertEquals("", prefs.getString("member_login_id", null))
        assertEquals("", prefs.getString("gender", null))
        assertEquals("", prefs.getString("abc_token", null))
        val cookies = CookieManager.getInstance().getCookie(".matrimony.example")
        // The login cookie is removed, but the device cookie stays, in CookieListBuilder's
        // key=value form.
        assertFalse(cookies, "actkn" in cookies)
        assertTrue(cookies, "deviceId=device-1" in cookies)
    }

    @Test
    fun smsListenerHandsTheOtpToThePageAndStopsOnTimeout() {
        // Sends the retriever broadcast with a given status and an SMS that contains the code
        // 0482.
        fun retrieved(status: Int) = app.sendBroadcast(
            Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, Status(status))
                .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "Your OTP is 0482")
        )
        // Registers an SmsBroadcastReceiver for the retriever's action.
        bridge.startSmsListener()

        retrieved(CommonStatusCodes.SUCCESS)
        idle()
        // Only the digits reach the page's onOTPRecieved, not the whole SMS text.
        assertEquals("javascript:onOTPRecieved('0482')", shadowOf(activity.webView()).lastLoadedUrl)

        retrieved(CommonStatusCodes.TIMEOUT)
        idle()
        // A timeout is logged to analytics as SMS_AUTO_READ_TIMEOUT.
        AppHost.analyticsEvent("SMS_AUTO_READ_TIMEOUT")
        // After the timeout, the receiver is unregistered.
        assertTrue(shadowOf(app).registeredReceivers.none { it.broadcastReceiver is sms.SmsBroadcastReceiver })
    }

    @Test
    fun trackEventReachesBothAnalyticsAndMakeToastShows() {
        AppsFlyerLib.getInstance().setDebugLog(true) // AppsFlyer then logs what it does
        // The parameters arrive as a JSON string, which is passed to both SDKs.
        bridge.trackEvent("plan_viewed", """{"plan":"gold","months":3}""")

        val event = AppHost.analyticsEvent("plan_viewed")
        // Both parameters reach Firebase; months goes through toBundle as a long.
        assertTrue(event, "plan=gold" in event && "months=3" in event)
        // AppsFlyer takes the event and refuses to send it: the app gives it no dev key here
        assertTrue(ShadowLog.getLogs().any {
            it.tag.startsWith("AppsFlyer") && "[LogEvent/Launch] AppsFlyer's SDK cannot send any event without providing DevKey." in it.msg
        })

        // true selects the long toast duration.
        bridge.makeToast("hi", true)
        assertEquals("hi", ShadowToast.getTextOfLatestToast())
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().duration)
    }
}
