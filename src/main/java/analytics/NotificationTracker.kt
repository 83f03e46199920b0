/*
 * Forwards a notification action to AnalyticsLogger with a prefix, so "opened" is logged as
 * notification_opened with the given extras.
 */
package analytics

import android.content.Context
import android.os.Bundle

/** Tracks what the user did with a notification, as the event `notification_<action>`. */
class NotificationTracker(private val context: Context) {

    fun track(action: String, extras: Bundle?) {
        AnalyticsLogger.logEvent("notification_$action", extras)
    }
}
