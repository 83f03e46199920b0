/*
 * Holds one channel's importance name as sent in the request; priority must be set before it is
 * read.
 */
package com.garlatro.android.service.notification_settings.data.request.trackEvents

class ChannelInfo{
    lateinit var priority: String
}
