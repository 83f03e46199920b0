package app.tracking

import com.garlatro.android.service.notification_settings.data.request.trackEvents.ChannelInfo

/** The notification settings that changed since the last confirmed sync. */
data class NotificationSettingChangedEvent(
    val globalSwitch: Boolean,
    val channels: Map<String, ChannelInfo>,
    val device_token: String
)
