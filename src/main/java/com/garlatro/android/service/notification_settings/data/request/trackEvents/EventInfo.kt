/*
 * Builds the request payload with fixed app identifiers and optional device, permission and
 * channel fields; device_id must be set before it is read.
 */
package com.garlatro.android.service.notification_settings.data.request.trackEvents

class EventInfo {
    val app_version = "3.7.0"
    val app_type = "sangam"
    val app_platform = "native-android"

    lateinit var device_id: String
    var device_token: String? = null
    var permissions: Map<String, Boolean>? = null
    var system_settings: Boolean? = null
    var channel: Map<String, ChannelInfo>? = null
    var source: String? = null
}
