/*
 * On creation, the activity gets the FCM token and the Firebase app instance ID, each from stored
 * preferences or else from Firebase. It then resolves a device ID and hands control to the
 * subclass through onDeviceReady. fetchTokens tracks both sources with shared local variables and
 * a completion counter, and reports once both have finished. requestTokens passes only the FCM
 * token, or null on failure, to startDeviceId. startDeviceId reuses a stored device ID or
 * generates one on the IO dispatcher, and calls onDeviceReady on the main thread in every outcome.
 */
package app.auth.token

import analytics.AnalyticsLogger
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import com.garlatro.android.data.pref.AppPreferenceHelper
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.messaging.FirebaseMessaging
import app.util.DeviceIdentity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

abstract class TokenSyncActivity : AppCompatActivity() {

    /**
     * Each fetchTokens call invokes at most one of these methods, and only after both sources have
     * been counted.
     */
    interface Callback {
        fun onSuccess(tokens: CombinedResult)
        fun onFailure()
    }

    /**
     * appInstanceId may be null even inside a success result, because only the FCM token decides
     * between success and failure.
     */
    data class CombinedResult(
        val fcmToken: String?,
        val appInstanceId: String?
    )

    /**
     * The app instance ID is not used past this point, and both outcomes still lead on to device
     * ID resolution.
     */
    fun requestTokens() {
        fetchTokens(object : Callback {

            override fun onSuccess(tokens: CombinedResult) {
                startDeviceId(tokens.fcmToken)
            }

            override fun onFailure() {
                startDeviceId(null)
            }
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestTokens()
    }

    /**
     * Fetches the FCM token and the Firebase app instance ID, reusing stored values when present,
     * and reports to [callback] once both have completed.
     */
    fun fetchTokens(callback: Callback) {

        var fcmToken: String? = null
        var appInstanceId: String? = null

        val requiredCount = 2
        // Each of the two source branches increments this exactly once, whether by the cached
        // path, the success listener or the failure listener.
        var callbackCounter = 0

        // tryComplete runs after every increment but acts only at the second one. For example,
        // with a cached FCM token the count becomes 1 and nothing happens; the instance ID
        // listener then raises it to 2 and the callback fires.
        fun tryComplete() {
            if (callbackCounter >= requiredCount) {
                // An empty or missing FCM token makes the whole fetch fail, even if the instance
                // ID arrived.
                if (fcmToken.isNullOrEmpty()) {
                    callback.onFailure()
                } else {
                    callback.onSuccess(
                        CombinedResult(
                            fcmToken = fcmToken,
                            appInstanceId = appInstanceId
                        )
                    )
                }
            }
        }
        // When both values are cached, the callback fires synchronously before fetchTokens
        // returns; otherwise it fires later from the task listeners.
        if (AppPreferenceHelper.getInstance(this).fcmToken.isNullOrEmpty()) {
            FirebaseMessaging.getInstance().token
                .addOnSuccessListener {
                    fcmToken = it
                    // Storing the token makes later launches take the cached branch instead of
                    // calling Firebase.
                    AppPreferenceHelper.getInstance(this).fcmToken = it
                    callbackCounter++
                    Log.d(
                        "fire",
                        "on Success FCM Token: $it"
                    )
                    tryComplete()
                }
                .addOnFailureListener {
                    // A failure still counts, so completion is not blocked; fcmToken stays null,
                    // which leads to onFailure.
                    callbackCounter++
                    FirebaseCrashlytics.getInstance().recordException(it)
                    Log.d(
                        "fire",
                        "on Failure FCM Token: " + it.stackTrace
                    )
                    tryComplete()
                }
        } else {
            fcmToken = AppPreferenceHelper.getInstance(this).fcmToken
            callbackCounter++
            Log.d(
                "fire",
                "FCM Token already processed: ${fcmToken}"
            )
            tryComplete()
        }

        if (AppPreferenceHelper.getInstance(this).instanceId.isNullOrEmpty()) {
            FirebaseAnalytics
                .getInstance(this)
                .appInstanceId
                .addOnSuccessListener {
                    appInstanceId = it
                    AppPreferenceHelper.getInstance(this).instanceId = it
                    callbackCounter++
                    Log.d(
                        "fire",
                        "on Success App Instance ID: $it"
                    )
                    tryComplete()
                }
                .addOnFailureListener {
                    callbackCounter++
                    FirebaseCrashlytics.getInstance().recordException(it)
                    Log.d(
                        "fire",
                        "on Failure App Instance ID: " + it.stackTrace
                    )
                    tryComplete()
                }
        } else {
            appInstanceId = AppPreferenceHelper.getInstance(this).instanceId
            callbackCounter++
            Log.d(
                "fire",
                "App instance Token already processed: ${appInstanceId}"
            )
            tryComplete()
        }

    }

    /**
     * Every path returns true.
     */
    private fun startDeviceId(token: String?): Boolean {

        val existingId = AppPreferenceHelper.getInstance(this).deviceUniqueId
        // With a stored ID, onDeviceReady runs synchronously on the calling thread and no
        // coroutine is started.
        if (!existingId.isNullOrEmpty()) {
            AnalyticsLogger.logEvent("DEVICE_ID_SET__PREVIOUSLY")
            Log.d("fire", "UID value already set  ")
            onDeviceReady()
            return true
        }
        CoroutineScope(Dispatchers.IO).launch {
            try {
                Log.d("fire", "UID thread  ")
                val id = DeviceIdentity.getOrCreateDeviceId(this@TokenSyncActivity, token)

                Log.d("fire", "UID value  $id")
                // The result is stored even when it is null or empty, so a later launch fails the
                // check above and generates the ID again.
                AppPreferenceHelper.getInstance(this@TokenSyncActivity).deviceUniqueId = id

                withContext(Dispatchers.Main) {
                    if (!id.isNullOrEmpty()) {
                        AnalyticsLogger.logEvent("DEVICE_ID_GENERATED_UNIQUE")
                    }else{
                        AnalyticsLogger.logEvent("DEVICE_ID_EMPTY")
                    }
                    onDeviceReady()
                }

            } catch (e: Exception) {
                // The flow continues on the main thread even when ID generation throws.
                withContext(Dispatchers.Main) { onDeviceReady() }
                FirebaseCrashlytics.getInstance().recordException(e)
                Log.e("fire", "Error: ${e.message}")
            }
        }
        return true
    }

    /**
     * Called to continue the app flow once the device ID has been resolved or its generation failed.
     */
    abstract fun onDeviceReady()

}
