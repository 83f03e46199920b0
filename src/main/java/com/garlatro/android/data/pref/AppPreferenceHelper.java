/*
 * Reads and writes the app's values as strings or booleans under fixed keys. The notification
 * state map is stored as one Gson-encoded JSON string. Every instance wraps the same file, so
 * values written through one instance are visible through any other.
 */
package com.garlatro.android.data.pref;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;

/**
 * The app's stored values, in one SharedPreferences file (which Android keeps once per process).
 */
public class AppPreferenceHelper {
    /**
     * Tests use this name to read the file directly and to copy shared_prefs/app_preferences.xml
     * between runs.
     */
    public static final String PREFS_NAME = "app_preferences";

    private final SharedPreferences prefs;

    private AppPreferenceHelper(Context context) {
        // Taking the application context keeps the helper from holding on to an activity.
        prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static AppPreferenceHelper getInstance(Context context) {
        // Each call makes a new wrapper. That is harmless because all wrappers read the same
        // SharedPreferences object.
        return new AppPreferenceHelper(context);
    }

    private String get(String key) {
        // Returns null for a key that was never written.
        return prefs.getString(key, null);
    }

    private void put(String key, String value) {
        // apply updates memory at once but writes the file in the background, so a test reading
        // the XML has to wait; AppLaunch does this.
        prefs.edit().putString(key, value).apply();
    }

    public String getFcmToken() {
        return get("fcm_token");
    }

    public void setFcmToken(String fcmToken) {
        put("fcm_token", fcmToken);
    }

    public String getInstanceId() {
        return get("instance_id");
    }

    public void setInstanceId(String instanceId) {
        put("instance_id", instanceId);
    }

    public String getDeviceUniqueId() {
        return get("device_unique_id");
    }

    public void setDeviceUniqueId(String deviceUniqueId) {
        put("device_unique_id", deviceUniqueId);
    }

    public boolean getNewFirstLaunch() {
        // Defaults to true, so a fresh install counts as a first launch until the flag is set to
        // false.
        return prefs.getBoolean("new_first_launch", true);
    }

    public void setNewFirstLaunch(boolean newFirstLaunch) {
        prefs.edit().putBoolean("new_first_launch", newFirstLaunch).apply();
    }

    /** The AppsFlyer deep link stored for the first launch. */
    public String getAfDp() {
        return get("af_dp");
    }

    public void setMemberLoginId(String memberLoginId) {
        put("member_login_id", memberLoginId);
    }

    public void setGender(String gender) {
        put("gender", gender);
    }

    public void setAbcToken(String abcToken) {
        put("abc_token", abcToken);
    }

    /** Channel id to importance name, as last confirmed by the tracking endpoint; null until then. */
    public HashMap<String, String> getNotificationSettingState() {
        // When nothing is stored, Gson returns null for the null string, which gives the
        // documented null.
        return new Gson().fromJson(get("notification_setting_state"),
                new TypeToken<HashMap<String, String>>() {}.getType());
    }

    public void setNotificationSettingState(HashMap<String, String> state) {
        // A null map is stored as the text "null", which the getter reads back as null.
        put("notification_setting_state", new Gson().toJson(state));
    }

    public String getNotificationGlobalSwitch() {
        // Stored as a string rather than a boolean; null until first set.
        return get("notification_global_switch");
    }

    public void setNotificationGlobalSwitch(String globalSwitch) {
        put("notification_global_switch", globalSwitch);
    }
}
