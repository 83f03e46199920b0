/*
 * Names the intent extras a notification carries to MainActivity.
 */
package notification

/** The extras of a notification's intent that MainActivity lands from. */
object NotificationKeys {
    const val urlKey = "url"
    const val cancelKey = "cancel_notification"
    const val notificationIdKey = "notification_id"
}
