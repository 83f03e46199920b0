/*
 * Runs as a background WorkManager job that reads each notification channel's importance and the
 * app-wide notifications switch, then compares both with the values saved in preferences. It sends
 * a NotificationSettingChangedEvent through TrackEventUseCase only when something differs.
 * collectChannelPriorities feeds filterChangedChannels, and doWork builds the request from their
 * results. The saved channel map and switch are overwritten only after the server confirms, so
 * unconfirmed changes are reported again on the next run.
 */
package com.garlatro.android.service.notification_settings

import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationManagerCompat
import androidx.work.ListenableWorker.Result
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.garlatro.android.data.pref.AppPreferenceHelper
import com.garlatro.android.service.notification_settings.data.request.trackEvents.ChannelInfo
import com.garlatro.android.service.notification_settings.data.response.trackEvents.ResponseData
import com.google.firebase.crashlytics.FirebaseCrashlytics
import app.util.CoroutineDispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import remote.RemoteDataSource
import app.tracking.NotificationSettingChangedEvent
import app.tracking.TrackEventRepositoryImpl
import app.tracking.TrackEventUseCase

class NotificationStateChangeWorker(context: Context, workerParams: WorkerParameters) : Worker(context, workerParams) {

    /**
     * Created on first use, so the system service is fetched only when channels are read, which
     * happens only on Android O and above.
     */
    private val notificationManagerLazy = lazy {
        applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }

    /**
     * Built lazily, so the repository and its remote source are created only when a change is
     * actually sent.
     */
    private val syncClientLazy = lazy {
        TrackEventUseCase(
            TrackEventRepositoryImpl(
                preferencesRepository = AppPreferenceHelper.getInstance(applicationContext),
                remoteDataSource = RemoteDataSource(),
                dispatchers = CoroutineDispatchers(
                    main = Dispatchers.IO,
                    computation = Dispatchers.IO,
                    diskIO = Dispatchers.Default,
                    networkIO = Dispatchers.Main
                )
            )
        )
    }

    /**
     * Channel ids with these names are skipped while collecting, so their changes are never
     * reported.
     */
    private val excludedChannels = listOf("chuck", "Sangam")

    /**
     * The ordinal order matches the platform importance constants 0 to 5, so an importance value
     * can index values() directly.
     */
    enum class NotificationImportance {
        IMPORTANCE_NONE,
        IMPORTANCE_MIN,
        IMPORTANCE_LOW,
        IMPORTANCE_DEFAULT,
        IMPORTANCE_HIGH,
        IMPORTANCE_MAX
    }

    /**
     * Returns only the channels whose importance name is new or differs from the saved map. For
     * example, saved {a=HIGH} and current {a=HIGH, b=LOW} give {b=LOW}. With no saved map, every
     * channel is returned. Channels missing from the current map are never reported as removed.
     */
    private fun filterChangedChannels(channelPriorities: HashMap<String, String>): Map<String, ChannelInfo> {
        val filteredChannels = HashMap<String, ChannelInfo>()
        val notificationSettingState =
            AppPreferenceHelper.getInstance(applicationContext).notificationSettingState

        // Compare system notification settings with app's stored notification settings
        // and collect the channels whose priority differs from the stored one
        for ((key, value) in channelPriorities) {
            if (notificationSettingState == null || !notificationSettingState.containsKey(key) || !notificationSettingState[key].equals(value)) {

                filteredChannels[key] = ChannelInfo().apply {
                    priority = value
                }
            }
        }

        return filteredChannels
    }

    private fun collectChannelPriorities(): HashMap<String, String> {
        val channelPriorities = HashMap<String, String>()
        // Channels exist only from Android O onward. On older versions the map stays empty, so
        // only the global switch can trigger a send.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                for (channel in getNotificationManager().notificationChannels) {
                    if (excludedChannels.contains(channel.id))
                        continue
                    // An importance outside 0..5 throws here; the catch below then ends the loop
                    // and keeps the channels gathered so far.
                    channelPriorities[channel.id] =
                        NotificationImportance.values()[channel.importance].name
                }
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().recordException(e)
                e.printStackTrace()
            }
        }
        return channelPriorities
    }

    private fun getSyncClient() = syncClientLazy.value

    private fun getNotificationManager() = notificationManagerLazy.value

    private fun isNotificationsEnabled(): Boolean {
        return NotificationManagerCompat.from(applicationContext).areNotificationsEnabled()
    }

    /**
     * Returns success in every path, whether it skips, sends, or the send later fails.
     */
    override fun doWork(): Result {
        val channelPriorities = collectChannelPriorities()
        val changedChannels = filterChangedChannels(channelPriorities)

        val notificationsEnabled = isNotificationsEnabled()

        val request = NotificationSettingChangedEvent(
            notificationsEnabled,
            changedChannels,
            device_token = ""
        )

        // Skip when neither the channels nor the global switch changed since the last sync
        if (changedChannels.isEmpty() && notificationsEnabled.toString() == AppPreferenceHelper.getInstance(
                applicationContext
            ).notificationGlobalSwitch) {
            // The saved switch is a "true" or "false" string. When none is saved, the comparison
            // fails, so the first run always sends.
            return Result.success()
        }

        // Launches the send in its own scope and returns without waiting, so preferences are
        // updated later, only if the callback runs.
        CoroutineScope(Dispatchers.IO).launch {
            getSyncClient().trackEvent(
                request,
                object : TrackEventUseCase.ResponseCallback {
                    override fun onResponse(data: ResponseData?) {
                        // Only a non-null response whose first data entry reports action_status
                        // true counts as confirmation; in every other case nothing is saved.
                        if (data != null && data.data?.values?.first()?.action_status == true) {
                            //update channel priorities in repository
                            AppPreferenceHelper.getInstance(applicationContext).notificationSettingState =
                                channelPriorities
                            // Saves the full collected map rather than only the changed channels,
                            // so the next comparison is made against all current channels.
                            AppPreferenceHelper.getInstance(applicationContext).notificationGlobalSwitch =
                                notificationsEnabled.toString()

                        }
                    }
                }
            )
        }


        return Result.success()
    }
}
