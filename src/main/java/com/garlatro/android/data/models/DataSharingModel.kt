/*
 * Holds device details as nullable strings; each stays null until the caller sets it.
 */
package com.garlatro.android.data.models

/**
 * The device info that the bridge's getData hands to the page as JSON.
 */
class DataSharingModel {
    var appVersion: String? = null
    var manufacturer: String? = null
    var model: String? = null
    var os: String? = null
    var deviceId: String? = null
    var gcmToken: String? = null
    var osVersion: String? = null
}
