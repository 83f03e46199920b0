/*
 * Pairs a permission name with whether that permission was granted.
 */
package com.garlatro.android.service.notification_settings.data.request.trackEvents

data class PermissionData(
    val forPermission :String,
    val granted :Boolean
)
