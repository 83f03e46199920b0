/*
 * Declares one POST call and builds a Retrofit client for it. The client converts the request and
 * response with Gson, and callers call trackEvent from a coroutine.
 */
package remote

import com.garlatro.android.service.notification_settings.data.request.trackEvents.EventInfo
import com.garlatro.android.service.notification_settings.data.response.trackEvents.ResponseData
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * The portal's tracking endpoint. Its origin is the setting `tracking.base.url` (a system
 * property), by default the portal's own.
 */
class RemoteDataSource {

    private interface TrackingApi {
        /**
         * The path is relative to the base URL, which Retrofit requires to end with a slash.
         */
        @POST("api/track-event")
        suspend fun trackEvent(@Body body: EventInfo): ResponseData
    }

    /**
     * The property is read once, when this object is built, so it must be set before that;
     * AppLaunch sets it first for this reason.
     */
    private val api = Retrofit.Builder()
        .baseUrl(System.getProperty("tracking.base.url", "https://community.matrimony.example/"))
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(TrackingApi::class.java)

    /**
     * Suspends until the reply arrives. It throws on a network error or a non-2xx status, and
     * TrackEventRepositoryImpl catches that.
     */
    suspend fun trackEvent(body: EventInfo): ResponseData = api.trackEvent(body)
}
