/*
 * Forwards a JSON object's entries to AppsFlyer as the values of one named event.
 */
package analytics

import android.content.Context
import com.appsflyer.AppsFlyerLib
import org.json.JSONObject

/** Sends the portal's events to AppsFlyer, the app's other analytics SDK. */
object EventTracker {

    fun trackEvent(eventName: String, values: JSONObject, context: Context) {
        val eventValues = HashMap<String, Any>()
        // Values are copied as JSON holds them, so a nested object stays a JSONObject.
        for (key in values.keys()) eventValues[key] = values.get(key)
        AppsFlyerLib.getInstance().logEvent(context, eventName, eventValues)
    }
}
