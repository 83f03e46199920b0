/*
 * Lets callers that prefer a callback use the repository.
 */
package app.tracking

import com.garlatro.android.service.notification_settings.data.response.trackEvents.ResponseData

/** Sends an event to the tracking endpoint and hands the answer (null when the call failed) on. */
class TrackEventUseCase(private val repository: TrackEventRepositoryImpl) {

    interface ResponseCallback {
        fun onResponse(data: ResponseData?)
    }

    suspend fun trackEvent(event: NotificationSettingChangedEvent, callback: ResponseCallback) {
        // onResponse runs in the caller's coroutine once the network call has finished, and it
        // receives null when the call failed.
        callback.onResponse(repository.trackEvent(event))
    }
}
