/*
 * Builds the tracking request from a settings-change event and the stored device ID. It posts the
 * request through RemoteDataSource on the network dispatcher and turns any failure into null.
 */
package app.tracking

import android.util.Log
import app.util.CoroutineDispatchers
import com.garlatro.android.data.pref.AppPreferenceHelper
import com.garlatro.android.service.notification_settings.data.request.trackEvents.EventInfo
import com.garlatro.android.service.notification_settings.data.response.trackEvents.ResponseData
import kotlinx.coroutines.withContext
import remote.RemoteDataSource

class TrackEventRepositoryImpl(
    private val preferencesRepository: AppPreferenceHelper,
    private val remoteDataSource: RemoteDataSource,
    private val dispatchers: CoroutineDispatchers
) {

    /** Posts [event] as an [EventInfo] of this device; null when the call fails. */
    suspend fun trackEvent(event: NotificationSettingChangedEvent): ResponseData? {
        val body = EventInfo().apply {
            // With no stored device ID, the request carries an empty ID rather than failing.
            device_id = preferencesRepository.deviceUniqueId.orEmpty()
            device_token = event.device_token
            system_settings = event.globalSwitch
            channel = event.channels
        }
        // The body is built on the caller's dispatcher, and only the network call switches. Any
        // exception from that call, an HTTP error status included, is logged under this tag and
        // returned as null.
        return withContext(dispatchers.networkIO) {
            try {
                remoteDataSource.trackEvent(body)
            } catch (e: Exception) {
                Log.e("TrackEventRepository", "trackEvent failed", e)
                null
            }
        }
    }
}
