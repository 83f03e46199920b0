/*
 * Converts JSON event parameters into a Bundle and logs named events to Firebase Analytics.
 * Callers build the Bundle with toBundle and pass it to logEvent.
 */
package analytics

import android.os.Bundle
import com.google.firebase.FirebaseApp
import com.google.firebase.analytics.FirebaseAnalytics
import org.json.JSONObject

object AnalyticsLogger {

    /** Logs [eventName] to Firebase Analytics of the default FirebaseApp's context. */
    fun logEvent(eventName: String, bundle: Bundle? = null) {
        // The default FirebaseApp must already exist, or getInstance throws. In tests,
        // AppHost.startDevice creates it through FirebaseInitProvider.
        FirebaseAnalytics.getInstance(FirebaseApp.getInstance().applicationContext)
            .logEvent(eventName, bundle)
    }

    /** Copies each key of [json] with its string, number or boolean value. */
    fun toBundle(json: JSONObject): Bundle = Bundle().apply {
        for (key in json.keys()) {
            // Int and Long become longs and other numbers become doubles. Anything else, nested
            // JSON and JSONObject.NULL included, is stored as its toString. For example,
            // {"months":3} gives the long 3.
            when (val value = json.get(key)) {
                is Boolean -> putBoolean(key, value)
                is Int, is Long -> putLong(key, (value as Number).toLong())
                is Number -> putDouble(key, value.toDouble())
                else -> putString(key, value.toString())
            }
        }
    }
}
