/*
 * Lazily created singleton wrapping a SharedPreferences that other code must assign; until then
 * putString does nothing, and afterwards it writes asynchronously through apply.
 */
package cn.thinkingdata.remoteconfig.utils;

import android.content.SharedPreferences;

public final class PreferenceStore {

    public SharedPreferences preferences;

    public static PreferenceStore instance;

    public static PreferenceStore getInstance () {
        if (instance == null) {
            instance = new PreferenceStore();
        }
        return instance;
    }

    public void putString(String key, String value) {
        if (preferences == null) {
            return;
        }
        preferences.edit().putString(key, value).apply();
    }
}
