/*
 * Hosts the web app inside a WebView and connects it to native Android features. When the base
 * activity reports the device is ready, it installs a JavaScript bridge named fsNativeApp and
 * writes device cookies. It then loads a landing URL chosen from a stored attribution deep link, a
 * view intent, a notification intent or the default home page. The page calls JsInterface to read
 * device data, save base64 files to Downloads, share to WhatsApp, record login and logout, track
 * events and start SMS OTP listening, and answers flow back through javascript: URLs.
 * pendingBase64Data and pendingFileName carry a download across the storage permission round trip,
 * and smsListening records whether the SMS receiver is registered.
 */
package com.garlatro.android.ui.main

import android.Manifest
import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ContentValues
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.PowerManager
import android.provider.MediaStore
import android.util.Base64
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

import analytics.AnalyticsLogger
import analytics.EventTracker
import analytics.NotificationTracker

import app.auth.token.TokenSyncActivity
import app.util.DeviceIdentity

import com.appsflyer.AppsFlyerLib
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.garlatro.android.data.models.DataSharingModel
import com.garlatro.android.data.pref.AppPreferenceHelper
import com.garlatro.android.service.notification_settings.NotificationStateChangeWorker
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import com.karumi.dexter.Dexter
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionDeniedResponse
import com.karumi.dexter.listener.PermissionGrantedResponse
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.single.PermissionListener

import databinding.ActivityMainBinding

import java.io.File
import java.io.FileOutputStream
import java.net.URLDecoder
import java.util.regex.Pattern

import notification.NotificationKeys

import org.json.JSONException
import org.json.JSONObject

import sms.SmsBroadcastReceiver

import util.CookieListBuilder
import util.WhatsappShareHelper

import app.webview.FileChooserChromeClient
import app.webview.UrlWebViewClient
import app.webview.WebViewSetup

/**
 * As the PageListener of UrlWebViewClient, the activity receives page load start and finish
 * callbacks, which toggle the loader overlay.
 */
class MainActivity : TokenSyncActivity(), UrlWebViewClient.PageListener {
    /**
     * Shared by the progress and completion notifications, so the channel created in onCreate must
     * exist before either is posted.
     */
    private val downloadChannelId = "file_download_channel"
    /**
     * The progress and completion notifications use the same id, so posting the completion
     * notification replaces the ongoing progress one instead of adding a second entry.
     */
    private val downloadNotificationId = 123


    /**
     * Created on the first startSmsRetriever call, not when the activity is built.
     */
    private val smsRetrieverClient by lazy { SmsRetriever.getClient(this) }
    /**
     * Set in startSmsListener and cleared in unregisterSmsReceiver. onDestroy reads it so it only
     * unregisters a receiver that was registered.
     */
    private var smsListening = false


    /**
     * Lazy, so one receiver instance exists. unregisterReceiver must get the same object that
     * registerReceiver got. Its OTP, timeout and error callbacks go to showOtp, otpTimedOut and
     * otpError.
     */
    private val smsReceiver by lazy {
        SmsBroadcastReceiver(
            onOtpReceived = ::showOtp,
            onTimeout = ::otpTimedOut,
            onError = ::otpError,
        )
    }

    /**
     * onRequestPermissionsResult compares against this value to know the result belongs to a
     * downloadBlob request.
     */
    private val storagePermissionRequestCode = 1001
    /**
     * Holds the last file the page asked to download, so it can be saved once the storage
     * permission is granted. Both fields are reset to empty only after that deferred save.
     */
    private var pendingBase64Data: String = ""
    private var pendingFileName: String = ""
    /**
     * Assigned in onDeviceReady. onActivityResult forwards to it, so onDeviceReady must have run
     * before any activity result arrives.
     */
    private lateinit var chromeClient: FileChooserChromeClient
    /**
     * Assigned at the very start of onCreate. Every WebView access in this class goes through it.
     */
    private lateinit var bindingMain: ActivityMainBinding

    /**
     * The receiver is registered on the application context and later unregistered on that same
     * context. Registration happens before the retriever starts, so the broadcast cannot arrive
     * with no receiver in place.
     */
    private fun startSmsRetriever() {
        // From API 33 a dynamically registered receiver must declare whether it is exported. It is
        // exported because Google Play services sends the SMS retrieved broadcast from outside the
        // app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            applicationContext.registerReceiver(
                smsReceiver,
                IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION),
                Context.RECEIVER_EXPORTED
            )
        } else {
            applicationContext.registerReceiver(
                smsReceiver,
                IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION)
            )
        }

        // Success needs no action because the result arrives later through the receiver. A failure
        // is only printed, and smsListening stays true.
        smsRetrieverClient.startSmsRetriever().apply {
            addOnSuccessListener { }
            addOnFailureListener { it.printStackTrace() }
        }
    }

    companion object {
        private val TAG = MainActivity::class.java.simpleName
    }

    override fun onPageLoadStarted() {
        bindingMain.actMainLoader.visibility = View.VISIBLE
    }

    override fun onPageLoadFinished() {
        bindingMain.actMainLoader.visibility = View.GONE
    }

    /**
     * The action is compared case-insensitively. A null intent or null action gives false.
     */
    private fun isViewIntent(
        intent: Intent?
    ): Boolean = intent?.action?.equals(
        Intent.ACTION_VIEW,
        true
    ) == true

    /**
     * Notification channels exist only from Android O. Calling createNotificationChannel again
     * with the same id does not create a duplicate, so running this on every onCreate is harmless.
     */
    private fun createDownloadNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = "File Download Channel"
            val descriptionText = "Notifications for file downloads"
            val importance = NotificationManager.IMPORTANCE_HIGH
            val channel = NotificationChannel(downloadChannelId, name, importance).apply {
                description = descriptionText
            }
            val notificationManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }

    /**
     * Collects app and device identifiers into the strings that setCookies writes one by one. The
     * hard-coded appVersion also appears in JsInterface.getData, so both must change together.
     */
    private fun buildDeviceInfo(): ArrayList<String> = CookieListBuilder().run {


        add("appVersion", "3.7.0")
        add("manufacturer", Build.MANUFACTURER)
        add("model", Build.MODEL)
        add("os", "android")
        add("deviceId", AppPreferenceHelper.getInstance(this@MainActivity).getDeviceUniqueId())
        add("gcmToken", AppPreferenceHelper.getInstance(this@MainActivity).getFcmToken())
        add("os_version", Build.VERSION.RELEASE)
        add("appflyer_id", AppsFlyerLib.getInstance().getAppsFlyerUID(applicationContext))

        add("fb_instance_id", AppPreferenceHelper.getInstance(this@MainActivity).instanceId)


        build()
    }

    /**
     * The chrome client must exist before addJsBridge passes it to WebViewSetup. The cookies are
     * set before handleLandingIntent, so the first page request already carries them.
     */
    override fun onDeviceReady() {
        chromeClient = FileChooserChromeClient(this@MainActivity)
        addJsBridge(chromeClient)
        setCookies()

        handleLandingIntent(intent)
        if (isBatteryOptimizationEnabled()) {
            Log.d(TAG, "Battery opt in ")
            AnalyticsLogger.logEvent(eventName = "POWER_OPTIMISE_MODE")
        } else {
            Log.d(TAG, "Battery opt out ")
        }
    }

    /**
     * A new UrlWebViewClient is built with this activity as both the context and the page
     * listener. The bridge object is exposed to page scripts as fsNativeApp.
     */
    private fun addJsBridge(chromeClient: FileChooserChromeClient) {
        val webView = bindingMain.actMainWebView
        val webViewClient = UrlWebViewClient(this, this)
        WebViewSetup(webView, webViewClient, chromeClient).addBridge(JsInterface(), "fsNativeApp")
    }

    /**
     * Picks exactly one URL to load. A stored attribution deep link on first launch wins. Next
     * comes a view intent's data URL, then a notification's URL extra. Otherwise the home page
     * loads.
     */
    private fun handleLandingIntent(intent: Intent) {

        // handle cases for 1) view intent(deep link) 2)notification intent 3) normal launch of app
        Log.d(TAG, "in landing")
        val appContext = applicationContext
        // Both conditions must hold: the first-launch flag is still set and the stored deep link
        // is not blank. Otherwise the intent decides the landing.
        if (AppPreferenceHelper.getInstance(appContext).newFirstLaunch &&
            !AppPreferenceHelper.getInstance(appContext).afDp.isNullOrBlank()
        ) {
            Log.d(
                TAG, "Aps landing ${
                    AppPreferenceHelper.getInstance(appContext).afDp
                }"
            )
            AppPreferenceHelper.getInstance(appContext).afDp?.let {
                bindingMain.actMainWebView.loadUrl(it)
            }

            // Clearing the flag only on this path means the attribution link is opened once. Later
            // launches fall through to intent handling.
            AppPreferenceHelper.getInstance(appContext).newFirstLaunch = false
        } else
            when {
                // The deep link URL is loaded only if isAppUrl accepts it. A missing or foreign
                // URL loads the home page instead.
                isViewIntent(intent) -> {
                    val uri = intent.data
                    val url = uri?.toString()
                    Log.d(TAG, "deep landing $url")
                    bindingMain.actMainWebView.loadUrl(
                        url?.takeIf { isAppUrl(it) } ?: "https://community.matrimony.example/"
                    )
                }

                // Only the presence of notification_type_id selects this branch. If the URL extra
                // is missing, nothing is loaded, but analytics, cancellation and click tracking
                // still run.
                intent.hasExtra("notification_type_id") -> {
                    Log.d(TAG, "notification landing ${intent.getStringExtra(NotificationKeys.urlKey)}")
                    val url = intent.getStringExtra(NotificationKeys.urlKey)
                    url?.let {
                        bindingMain.actMainWebView.loadUrl(
                            if (isAppUrl(it)) it else "https://community.matrimony.example/"
                        )
                    }
                    val data = Bundle()
                    data.putString("notificaton_type", intent.getStringExtra("notification_type"))
                    AnalyticsLogger.logEvent(
                        "notification_opened",
                        data
                    )
                    // Removes the notification from the tray only when the intent carries the
                    // cancel flag.
                    cancelNotification(
                        intent
                    )
                    NotificationTracker(
                        applicationContext
                    )
                        .track("click", intent.extras)
                }

                else -> {
                    Log.d(TAG, "default landing https://community.matrimony.example/")
                    bindingMain.actMainWebView.loadUrl("https://community.matrimony.example/")
                }
            }

    }


    /**
     * Accepts only https URLs whose host is the site domain or one of its subdomains, compared in
     * lower case. A host like sub.matrimony.example passes. xmatrimony.example fails because the
     * suffix check includes the leading dot. An http URL or one with no host returns false.
     */
    override fun isAppUrl(url: String?): Boolean {
        val uri = url?.let { Uri.parse(it) } ?: return false
        val host = uri.host?.lowercase() ?: return false
        return uri.scheme.equals("https", ignoreCase = true) &&
            (host == "matrimony.example" || host.endsWith(".matrimony.example"))
    }

    /**
     * True means the app is not exempt from battery optimisation. Below Android M the check does
     * not exist, so it reports false.
     */
    @SuppressLint("ServiceCast")
    private fun isBatteryOptimizationEnabled(): Boolean {
        val powerManager =
            applicationContext.getSystemService(Context.POWER_SERVICE) as PowerManager
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            !powerManager.isIgnoringBatteryOptimizations(applicationContext.packageName)
        } else false
    }


    /**
     * Looks at the history entry one step before the current one and compares its URL with the
     * home URL, ignoring case. Any extra path or query on that entry makes the result false.
     */
    private fun isPreviousPageHome(): Boolean {
        val backForwardList = bindingMain.actMainWebView.copyBackForwardList()
        return "https://community.matrimony.example/".equals(
            backForwardList.getItemAtIndex(backForwardList.currentIndex - 1).url,
            ignoreCase = true
        )

    }

    /**
     * Looks at the previous history entry, not the current page. A previous URL containing
     * /payment/checkout counts as a payment page. One containing /payment-request does not,
     * because of the exclusion.
     */
    private fun isPaymentPage(): Boolean {
        val paymentUrlIdentifier = "/payment"
        val backPageIdentifier = "/payment-request"
        val backForwardList = bindingMain.actMainWebView.copyBackForwardList()
        val url = backForwardList.getItemAtIndex(backForwardList.currentIndex - 1).url
        return (url.contains(paymentUrlIdentifier, ignoreCase = true) && !url.contains(
            backPageIdentifier, ignoreCase = false
        ))
    }

    /**
     * An error and a timeout both end listening, so the receiver is unregistered and smsListening
     * is cleared.
     */
    private fun otpError() {
        AnalyticsLogger.logEvent(eventName = "SMS_AUTO_READ_FAIL")
        unregisterSmsReceiver()
    }

    private fun otpTimedOut() {
        AnalyticsLogger.logEvent(eventName = "SMS_AUTO_READ_TIMEOUT")
        unregisterSmsReceiver()
    }

    /**
     * Without the cancel flag the notification stays in the tray. The id defaults to -1 when the
     * extra is absent.
     */
    private fun cancelNotification(intent: Intent) {

        if (intent.getBooleanExtra(NotificationKeys.cancelKey, false)) {
            val notificationId =
                intent.getIntExtra(NotificationKeys.notificationIdKey, -1)
            val notificationManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.cancel(notificationId)
        }
    }


    /**
     * Scans the whole message and keeps the last run of four digits. For example, "Code 1234, ref
     * 5678" yields 5678. No match yields an empty string, yet the success event is still logged.
     */
    private fun extractOtp(messageBody: String): String = try {
        val pattern = Pattern.compile("(|^)\\d{4}")
        var otp = ""
        val matcher = pattern.matcher(messageBody)
        while (matcher.find()) {
            otp = matcher.group(0)
        }
        AnalyticsLogger.logEvent(
            eventName = "SMS_AUTO_READ_SUCCESS"
        )
        otp
    } catch (e: Exception) {
        AnalyticsLogger.logEvent(eventName = "SMS_AUTO_READ_PARSE_ERROR")
        messageBody
    }

    /**
     * An intent delivered to the running activity goes through the same landing logic, so a tapped
     * notification or deep link navigates the existing WebView.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleLandingIntent(intent)
    }

    /**
     * Implements a double press to exit. The first press starts a one-second timer that resets the
     * counter. A second press before it fires, with the count at 1, shows the exit dialog.
     */
    fun handleBackPress() {
        Log.d("test", "backpress $backPressCount")
        if (backPressCount > 0) showExitDialog() else
            Handler().postDelayed({
                backPressCount = 0
            }, 1000)
        backPressCount++
    }


    /**
     * bindingMain is assigned before super.onCreate runs, so it is already initialised for any
     * base-class code triggered during that call.
     */
    @SuppressLint("SetJavaScriptEnabled", "ClickableViewAccessibility")
    override fun onCreate(savedInstanceState: Bundle?) {
        bindingMain = ActivityMainBinding.inflate(layoutInflater)
        setContentView(bindingMain.root)
        super.onCreate(savedInstanceState)

        bindingMain.actMainWebView.setBackgroundColor(
            Color.TRANSPARENT
        )

        requestNotificationPermission()
        createDownloadNotificationChannel()
    }


    // The result of the permission request is not used
    private val notificationPermissionLauncher =
        registerForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) {
        }

    /**
     * Runtime notification permission exists only from API 33. The request is made only while
     * notifications are disabled, and its result is ignored.
     */
    private fun requestNotificationPermission() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (!NotificationManagerCompat.from(this).areNotificationsEnabled()) {
                // Request permission
                notificationPermissionLauncher.launch(
                    Manifest.permission.POST_NOTIFICATIONS
                )

            }
        }
    }


    /**
     * Read and reset by handleBackPress. The delayed reset sets it back to 0 one second after a
     * first press.
     */
    private var backPressCount = 0

    /**
     * Unregisters only when a listener is active, which avoids unregistering a receiver that was
     * never registered.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (smsListening) unregisterSmsReceiver()
    }

    /**
     * Results are handed to the chrome client, which uses them to complete WebView file chooser
     * requests.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        chromeClient.onActivityResult(requestCode, resultCode, intent)
    }

    /**
     * Every device-info string has " path=/" appended and is set on the leading-dot domain, so all
     * subdomains receive it. Runs on device ready and again after logout clears the cookies.
     */
    private fun setCookies() {
        buildDeviceInfo().forEach {
            CookieManager.getInstance().setCookie(
                ".matrimony.example",
                "$it path=/"
            )
        }
        Log.d(TAG, "cookies ->> set")

    }

    /**
     * Counts the press, then steps back in WebView history if possible, otherwise falls back to
     * the default behaviour.
     */
    override fun onBackPressed() {
        handleBackPress()
        if (bindingMain.actMainWebView.canGoBack()) bindingMain.actMainWebView.goBack() else super.onBackPressed()
    }

    /**
     * Only the key-down event of the back key is intercepted. Every other key or action goes to
     * the default handler.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (event.action != KeyEvent.ACTION_DOWN) {

            return super.onKeyDown(
                keyCode,
                event
            )
        }

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // If the back button is pressed, navigate back in the WebView's history
            handleBackPress()
            // Order matters. A payment page asks for confirmation first. Then any history that
            // does not step back to home is navigated. Everything else, including going back to
            // home, shows the exit dialog. The back key is always consumed.
            when {
                bindingMain.actMainWebView.canGoBack() && isPaymentPage() -> {
                    showPaymentExitDialog()
                    return true
                }

                bindingMain.actMainWebView.canGoBack() && !isPreviousPageHome() -> {
                    bindingMain.actMainWebView.goBack()
                    return true
                }

                else -> {
                    showExitDialog()
                    return true
                }
            }
        }

        return super.onKeyDown(
            keyCode,
            event
        )
    }

    /**
     * Below Android 10 files are written straight into the public Downloads folder, which needs
     * runtime storage permission. From Android 10 MediaStore is used instead.
     */
    fun isStoragePermissionRequired(): Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q

    /**
     * The result is acted on only on devices that need storage permission. A grant for this
     * request code saves the pending file. Any other result shows the denial toast.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(
            requestCode,
            permissions,
            grantResults
        )
        if (isStoragePermissionRequired()) {
            // grantResults[0] is READ_EXTERNAL_STORAGE because downloadBlob lists it first in the
            // request.
            if (requestCode == storagePermissionRequestCode && grantResults.isNotEmpty() &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED
            ) {
                saveBase64File(
                    pendingBase64Data,
                    pendingFileName
                )
                pendingBase64Data = ""
                pendingFileName = ""
            } else {
                Toast.makeText(
                    this,
                    "Permission Denied! Kindly allow the Storage Permission ",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    /**
     * Shows the progress notification, decodes the base64 text, writes the bytes, then posts the
     * completion notification under the same id, which replaces the progress one.
     */
    fun saveBase64File(base64Data: String, fileName: String) {

        showDownloadProgress(fileName)
        // Base64.decode throws IllegalArgumentException on malformed input. That happens after the
        // progress notification is already shown.
        val fileData = Base64.decode(base64Data, Base64.DEFAULT)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Use MediaStore for Android 10+
            val resolver = contentResolver
            // Only the display name is set, and inserting into the Downloads collection places the
            // file there.
            val contentValues = ContentValues().apply {
                put(MediaStore.Downloads.DISPLAY_NAME, fileName)
            }

            val uri = resolver.insert(
                MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), contentValues
            )
            uri!!.let {
                resolver.openOutputStream(it)?.use { outputStream ->
                    outputStream.write(fileData)
                }
                Toast.makeText(
                    this,
                    "Downloaded: $fileName",
                    Toast.LENGTH_SHORT
                ).show()
                showDownloadCompleteNotification(
                    it
                )
            }
        } else {

            // For Android 9 and below, use the old method
            val externalStorage =
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            // The target is the public Downloads directory joined with the name the page supplied.
            val file = File(
                externalStorage, fileName
            )
            Log.e(
                "CheckFile 0", " $fileName"
            )

            Log.e(
                "CheckFile 01", " $file"
            )
            // Proceeds when the file already exists or can be created. Otherwise the user sees the
            // "does not exist" toast.
            if (file.exists() || file.createNewFile()) {

                val pathPDF =
                    "$externalStorage/$fileName"
                Log.e(
                    "CheckFile", "${file.absolutePath} ${file.parentFile}"
                )
                Log.e(
                    "CheckFile 2", " $file"
                )
                Log.e(
                    "CheckFile 3", " ${Environment.getExternalStorageDirectory().absolutePath}${file.name}"
                )
                Log.e(
                    "CheckFile 4", " $pathPDF"
                )
                // Opening the stream by path truncates any existing file of the same name, so an
                // earlier download with that name is overwritten.
                val fileOutputStream = FileOutputStream(
                    pathPDF
                )
                fileOutputStream.write(fileData)
                fileOutputStream.close()
                Toast.makeText(
                    this,
                    "Downloaded: $fileName",
                    Toast.LENGTH_SHORT
                ).show()


                // The authority must match a FileProvider declared with the package name plus
                // ".fileprovider". Otherwise getUriForFile throws IllegalArgumentException.
                val uri =
                    FileProvider.getUriForFile(this, "${applicationContext.packageName}.fileprovider", file)
                showDownloadCompleteNotification(
                    uri
                )

            } else {
                Toast.makeText(
                    this,
                    "File does not exist",
                    Toast.LENGTH_SHORT
                ).show()

            }


        }

    }

    /**
     * Writes in-memory cookies to persistent storage whenever the activity stops, so cookies set
     * by the page survive the process being killed.
     */
    override fun onStop() {
        super.onStop()
        CookieManager.getInstance().flush()
    }


    /**
     * The notification opens the saved file through a view intent. The MIME type is always PDF,
     * whatever the file name.
     */
    private fun showDownloadCompleteNotification(uri: Uri) {
        // Intent to open the file
        val intent = Intent(
            Intent.ACTION_VIEW
        ).apply {
            setDataAndType(
                uri,
                "application/pdf"
            )
            // NEW_TASK is needed because the activity starts from a notification. The read grant
            // lets the viewer open the content URI.
            flags =
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
        }


        // Request code 0 with FLAG_UPDATE_CURRENT means each new download updates the same pending
        // intent. Only the latest file is opened from the notification. IMMUTABLE is required from
        // Android 12.
        val pendingIntent = PendingIntent.getActivity(
            applicationContext,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )


        val builder = NotificationCompat.Builder(
            applicationContext,
            downloadChannelId
        )
            .setSmallIcon(
                android.R.drawable.stat_sys_download_done
            )
            .setContentTitle("Download complete")
            .setContentText("Tap to open the file")
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)

        val notificationManager =
            applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Reuses the progress notification's id, which replaces the ongoing entry with this
        // tappable, auto-cancelling one.
        notificationManager.notify(
            downloadNotificationId,
            builder.build()
        )
    }

    inner class JsInterface {

        /**
         * Returns the device fields as a JSON string serialised by Gson. It holds the same values
         * as buildDeviceInfo, minus the AppsFlyer and instance ids.
         */
        @JavascriptInterface
        fun getData(): String {

            val data = DataSharingModel().apply {
                appVersion = "3.7.0"
                manufacturer = Build.MANUFACTURER
                model = Build.MODEL
                os = "android"
                deviceId = AppPreferenceHelper.getInstance(this@MainActivity).getDeviceUniqueId()
                gcmToken = AppPreferenceHelper.getInstance(this@MainActivity).getFcmToken()
                osVersion = Build.VERSION.RELEASE

            }
            Log.d(TAG, Gson().toJson(data))
            return Gson().toJson(data)
        }

        /**
         * Opens the UPI payment URL in the one app the page chose by package name. If that package
         * cannot handle the URL, startActivity throws ActivityNotFoundException.
         */
        @JavascriptInterface
        fun invokeUPIApp(upiUrl: String, packageName: String) {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(upiUrl))
            intent.setPackage(packageName)
            startActivity(intent)
        }

        @JavascriptInterface
        fun getInstalledUPIApps(): String {
            val uri = Uri.parse(
                "upi://pay"
            )
            val upiIntent =
                Intent(
                    Intent.ACTION_VIEW,
                    uri
                )
            val packageManager = application.packageManager

            val resolveInfos = packageManager.queryIntentActivities(
                upiIntent, PackageManager.MATCH_DEFAULT_ONLY
            )


            return resolveInfos.joinToString(",") { it.activityInfo.packageName }


        }

        /**
         * The data is stored as pending before any permission request, so
         * onRequestPermissionsResult can save it later. Exceptions from a direct save are caught
         * and shown as a toast.
         */
        @JavascriptInterface
        fun downloadBlob(base64Data: String, fileName: String) {
            try {
                pendingBase64Data = base64Data
                pendingFileName = fileName

                if (isStoragePermissionRequired()) {
                    // Only READ_EXTERNAL_STORAGE is checked, but both read and write are requested
                    // together.
                    if (ContextCompat.checkSelfPermission(
                            applicationContext,
                            Manifest.permission.READ_EXTERNAL_STORAGE
                        ) != PackageManager.PERMISSION_GRANTED
                    ) {
                        ActivityCompat.requestPermissions(
                            this@MainActivity,
                            arrayOf(
                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                            ), storagePermissionRequestCode
                        )

                    } else {
                        saveBase64File(
                            base64Data, fileName
                        )
                    }
                } else {
                    saveBase64File(
                        base64Data, fileName
                    )
                }
            } catch (e: Exception) {
                e.printStackTrace()
                Toast.makeText(
                    this@MainActivity,
                    "Download failed: ${e.message}",
                    Toast.LENGTH_SHORT
                ).show()
            }

        }

        /**
         * Runs the two-step Play in-app review: request a ReviewInfo, then launch the flow with
         * it. The API does not report whether a dialog was actually shown, so completion only
         * means the flow ended.
         */
        @JavascriptInterface
        fun askForInAppReview() {
            val manager = ReviewManagerFactory.create(this@MainActivity)
            val request = manager.requestReviewFlow()
            request.addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    val reviewInfo = task.result

                    val flow = manager.launchReviewFlow(this@MainActivity, reviewInfo)
                    flow.addOnCompleteListener {
                        Log.i(
                            TAG, "askForInAppReview: Launch review flow successful"
                        )
                    }.addOnFailureListener { exception ->
                        FirebaseCrashlytics.getInstance().recordException(exception)
                        Log.e(
                            TAG,
                            "askForInAppReview: Launch review flow failed \n " + exception.message,
                            exception
                        )

                    }
                } else Log.w(
                    TAG, "askForInAppReview: Request review flow failed"
                )
            }
        }

        /**
         * An empty img field shares text only. Otherwise Dexter checks the read-storage
         * permission: granted shares with the image, denied or an error shares text only. A
         * missing img key makes JSONObject.get throw JSONException.
         */
        @JavascriptInterface
        @Throws(JSONException::class)
        fun shareProfileOverWhatsapp(whatsappData: String) {
            if (JSONObject(whatsappData).get("img").toString().isEmpty()) shareWhatsappData(whatsappData)
            else Dexter.withContext(
                this@MainActivity
            ).withPermission(
                Manifest.permission.READ_EXTERNAL_STORAGE
            ).withListener(WhatsappPermissionListener(whatsappData)).withErrorListener {
                shareWhatsappData(whatsappData)
                Log.e(TAG, "Error $it")
            }.check()
        }

        /**
         * Stores the member id and gender from the login JSON and a URL-decoded token from the
         * actkn cookie, then queues a one-off NotificationStateChangeWorker. Parsing happens
         * before the try, so malformed JSON throws to the caller instead of being recorded.
         */
        @JavascriptInterface
        @Throws(JSONException::class)
        fun onLogin(loginData: String) {
            Log.d(TAG, "on Login $loginData")

            val loginJson = JSONObject(loginData)
            try {
                Log.d(TAG, "on Login Cookies present: ${CookieManager.getInstance().hasCookies()}")
                AppPreferenceHelper.getInstance(this@MainActivity.applicationContext)
                    .setMemberLoginId(loginJson["memberlogin"].toString())
                AppPreferenceHelper.getInstance(this@MainActivity.applicationContext)
                    .setGender(loginJson["gender"].toString())
                AppPreferenceHelper.getInstance(this@MainActivity.applicationContext)
                    .setAbcToken(URLDecoder.decode(DeviceIdentity.getCookieValue("actkn"), "UTF-8"))

                val request =
                    OneTimeWorkRequest.Builder(NotificationStateChangeWorker::class.java).addTag(
                        "NotificationStateChangeWorker"
                    ).build()

                WorkManager.getInstance(applicationContext).enqueue(request)

            } catch (ex: Exception) {
                FirebaseCrashlytics.getInstance().recordException(ex)
                Log.d(TAG, "Error $ex")
            }
        }

        /**
         * Clears the stored login fields and the notification switch, then removes all cookies.
         * The device cookies are set again inside the removal callback, so they survive logout
         * while session cookies do not.
         */
        @JavascriptInterface
        fun logout() {


            AppPreferenceHelper.getInstance(this@MainActivity.applicationContext)
                .setMemberLoginId("")
            AppPreferenceHelper.getInstance(this@MainActivity.applicationContext).setGender("")
            AppPreferenceHelper.getInstance(this@MainActivity.applicationContext).setAbcToken("")
            AppPreferenceHelper.getInstance(this@MainActivity.applicationContext)
                .setNotificationGlobalSwitch(null)

            Log.d(TAG, "logout event called")
            CookieManager.getInstance().removeAllCookies {
                setCookies()
                Log.d(
                    TAG,
                    "cokies ${CookieManager.getInstance().getCookie(".matrimony.example")}"
                )
            }
        }

        /**
         * The flag is set before registration, so onDestroy will unregister even if the retriever
         * fails to start.
         */
        @JavascriptInterface
        fun startSmsListener() {

            smsListening = true
            startSmsRetriever()
        }


        /**
         * The event JSON is parsed twice and sent to both EventTracker and AnalyticsLogger.
         * Malformed JSON is recorded in Crashlytics and neither tracker receives that event.
         */
        @JavascriptInterface
        fun trackEvent(eventName: String, eventTypes: String) {

            Log.d(
                "aps", "evet $eventName event types $eventTypes"
            )
            try {
                EventTracker.trackEvent(
                    eventName, JSONObject(eventTypes), applicationContext
                )
                AnalyticsLogger.logEvent(
                    eventName, AnalyticsLogger.toBundle(
                        JSONObject(eventTypes)
                    )
                )
            } catch (e: JSONException) {
                FirebaseCrashlytics.getInstance().recordException(e)
                e.printStackTrace()
            }


        }

        @JavascriptInterface
        fun makeToast(message: String?, isLong: Boolean) {
            Toast.makeText(
                this@MainActivity,
                message,
                if (isLong) Toast.LENGTH_LONG else Toast.LENGTH_SHORT
            ).show()
        }


        /**
         * isImage defaults to false, so callers share text only unless they ask for the image path
         * explicitly.
         */
        private fun shareWhatsappData(data: String, isImage: Boolean = false) {
            Log.d(TAG, "Whatsapp $data")
            val whatsappData = JSONObject(data)
            if (isImage) {
                // Glide loads the img value as a bitmap into ProfilePicTarget, which saves it and
                // shares it with the message.
                Glide.with(this@MainActivity).asBitmap().load(whatsappData.get("img"))
                    .into(ProfilePicTarget(this@MainActivity, whatsappData))
            } else {
                Log.d("thread", "empty")
                WhatsappShareHelper.share(
                    this@MainActivity, whatsappData.get("msg") as String, null,
                    object : WhatsappShareHelper.Listener {
                        override fun onWhatsappNotFound() {
                            // Posted to the WebView because evaluateJavascript must run on the
                            // WebView's thread, and this path can start on the JavaBridge thread.
                            bindingMain.actMainWebView.post {
                                bindingMain.actMainWebView.evaluateJavascript(
                                    "javascript: whatsappNotFound()", null
                                )
                            }
                        }

                    })
            }
        }

        /**
         * Receives the loaded bitmap for one share request. It holds the activity and the parsed
         * payload so the message text is still available when the image arrives.
         */
        inner class ProfilePicTarget(
            private val activity: MainActivity, private val payload: JSONObject
        ) : CustomTarget<Bitmap>() {
            override fun onResourceReady(
                resource: Bitmap, transition: Transition<in Bitmap>?
            ) {
                saveAndShare(
                    resource, transition
                )
            }

            /**
             * Compresses the bitmap as JPEG at quality 90 into cache/cache/ProfilePic.JPEG,
             * overwriting the previous one. Sharing still goes ahead if the write fails, using
             * whatever file is at that path.
             */
            private fun saveAndShare(
                bitmap: Bitmap, transition: Transition<in Bitmap>?,
            ) {

                try {
                    val cachePath = File(
                        activity.cacheDir, "cache"
                    )
                    cachePath.mkdirs() // don't forget to make the directory
                    val stream: FileOutputStream =
                        FileOutputStream(
                            "$cachePath/ProfilePic.JPEG"
                        ) // overwrites this image every
                    // time
                    bitmap.compress(
                        Bitmap.CompressFormat.JPEG, 90, stream
                    )
                    stream.close()
                } catch (e: Exception) {
                    FirebaseCrashlytics.getInstance().recordException(e)

                    e.printStackTrace()
                }
                val cachePath = File(
                    activity.cacheDir, "cache"
                )
                val newFile = File(
                    cachePath, "ProfilePic.JPEG"
                )
                // The authority must match a declared FileProvider, or getUriForFile throws
                // IllegalArgumentException.
                val contentUri: Uri = FileProvider.getUriForFile(
                    activity, "com.sangam.jain.fileprovider", newFile
                )
                WhatsappShareHelper.share(
                    activity, payload.get("msg") as String, contentUri,
                    object : WhatsappShareHelper.Listener {
                        override fun onWhatsappNotFound() {
                            Log.d("thread", "Thread ${Thread.currentThread()}")
                            activity.bindingMain.actMainWebView.evaluateJavascript(
                                "javascript: whatsappNotFound()", null
                            )
                        }
                    })
            }

            @SuppressLint("UseCompatLoadingForDrawables")
            override fun onLoadCleared(drawable: Drawable?) {
                WhatsappShareHelper.share(
                    activity, payload.get("msg") as String, null,
                    object : WhatsappShareHelper.Listener {
                        override fun onWhatsappNotFound() {
                            activity.bindingMain.actMainWebView.evaluateJavascript(
                                "javascript: whatsappNotFound()", null
                            )
                        }
                    })
            }
        }

        /**
         * Maps Dexter's result to a share mode: granted shares with the image, denied shares text
         * only.
         */
        inner class WhatsappPermissionListener(
            private val data: String,
        ) : PermissionListener {
            override fun onPermissionGranted(response: PermissionGrantedResponse?) {
                shareWhatsappData(
                    data, isImage = true
                )
            }

            override fun onPermissionDenied(response: PermissionDeniedResponse?) {
                shareWhatsappData(
                    data, isImage = false
                )
            }

            override fun onPermissionRationaleShouldBeShown(
                permission: PermissionRequest?, token: PermissionToken?,
            ) {
                // Continuing lets the system permission dialog appear instead of stopping the
                // request at the rationale step.
                token?.continuePermissionRequest()
            }
        }
    }

    /**
     * Asks before closing the activity. YES calls finish and NO dismisses the dialog.
     */
    private fun showExitDialog() {
        val builder = AlertDialog.Builder(
            this
        )
        builder.apply {
            setTitle("Confirm exit?")
            setMessage("Are you sure you want to exit?")
        }


        // The dialog is declared before the listener so the NO branch can dismiss it. It is
        // assigned before show, so it is always set when a button is clicked.
        lateinit var dialog: AlertDialog
        val listener = DialogInterface.OnClickListener { _, which ->
            when (which) {
                DialogInterface.BUTTON_POSITIVE -> finish()
                DialogInterface.BUTTON_NEGATIVE -> dialog.dismiss()

            }
        }


        builder.apply {
            setPositiveButton("YES", listener)
            setNegativeButton("NO", listener)
        }
        dialog = builder.create()

        // show it
        dialog.show()
    }

    /**
     * Calls the page's onOTPRecieved function with the extracted code inside single quotes. If
     * extraction fails, the whole SMS body is passed instead.
     */
    private fun showOtp(otp: String) {
        bindingMain.actMainWebView.loadUrl(
            "javascript:onOTPRecieved('${extractOtp(otp)}')"
        )
    }

    /**
     * Posts an ongoing, low-priority notification under the download id, which the completion
     * notification later replaces.
     */
    private fun showDownloadProgress(fileName: String) {
        val builder = NotificationCompat.Builder(
            applicationContext, downloadChannelId
        )
            .setSmallIcon(
                android.R.drawable.stat_sys_download
            )
            .setContentTitle("Downloading")
            .setContentText("Downloading $fileName")
            .setPriority(
                NotificationCompat.PRIORITY_LOW
            )
            .setOngoing(true)
        val notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.notify(
            downloadNotificationId,
            builder.build()
        )
    }


    /**
     * The flag is cleared first, so state is reset even if unregistering fails. Unregistering a
     * receiver that is not registered throws IllegalArgumentException, which is recorded and
     * swallowed here.
     */
    private fun unregisterSmsReceiver() {
        smsListening = false
        try {
            applicationContext.unregisterReceiver(smsReceiver)
        } catch (ex: Exception) {
            FirebaseCrashlytics.getInstance().recordException(ex)
            ex.printStackTrace()
        }
    }

    /**
     * Confirms leaving a payment flow. YES steps back one page in WebView history, NO stays on the
     * page, and each choice is logged to analytics.
     */
    private fun showPaymentExitDialog() {
        AnalyticsLogger.logEvent(eventName = "PAYMENT_EXIT_CONFIRMATION_SHOWN")
        val builder = AlertDialog.Builder(this)
        builder.apply {
            setTitle("Cancel Payment?")
            setMessage("Are you sure you want to cancel the payment?")
        }

        lateinit var dialog: AlertDialog
        val listener = DialogInterface.OnClickListener { _, which ->
            when (which) {
                DialogInterface.BUTTON_POSITIVE -> {
                    AnalyticsLogger.logEvent(eventName = "PAYMENT_EXIT_CONFIRMATION_CONFIRM")
                    bindingMain.actMainWebView.goBack()
                }

                DialogInterface.BUTTON_NEGATIVE -> {
                    AnalyticsLogger.logEvent(eventName = "PAYMENT_EXIT_CONFIRMATION_DISMISS")
                    dialog.dismiss()
                }
            }
        }

        builder.apply {
            setPositiveButton("YES", listener)
            setNegativeButton("NO", listener)
        }
        dialog = builder.create()

        // show it
        dialog.show()
    }

}
