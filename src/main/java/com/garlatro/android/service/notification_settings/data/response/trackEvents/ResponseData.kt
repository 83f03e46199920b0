/*
 * Maps each tracked item to its status. The map and each flag are nullable because Gson, used
 * through Retrofit, leaves absent fields null.
 */
package com.garlatro.android.service.notification_settings.data.response.trackEvents

/**
 * The tracking endpoint's answer: one entry per tracked item, each saying whether it was recorded.
 */
class ResponseData(val data: Map<String, ActionStatus>?) {
    class ActionStatus(val action_status: Boolean?)
}
