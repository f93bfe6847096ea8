/*
 * Persists one template's last remote answer as a JSON string in shared preferences, under
 * "remote_config_" plus the template code, so each template has its own entry. Load yields "{}"
 * when the key is absent.
 */
package cn.thinkingdata.remoteconfig.sharedprefs;

import android.content.SharedPreferences;

import cn.thinkingdata.core.sp.SharedPreferencesStorage;

import java.util.concurrent.Future;

/**
 * The template's last remote answer, as JSON text; "{}" until something is saved.
 */
public final class RemoteConfigStorage extends SharedPreferencesStorage<String> {

    public RemoteConfigStorage(Future<SharedPreferences> storedSharedPrefs, String templateCode) {
        super(storedSharedPrefs, "remote_config_" + templateCode);
    }

    @Override
    public final void load(SharedPreferences sharedPreferences) {
        this.data = sharedPreferences.getString(storageKey, "{}");
    }

    @Override
    public final void save(SharedPreferences.Editor editor, String toSave) {
        editor.putString(storageKey, toSave);
        // apply updates memory at once, writes to disk in the background and reports no failure.
        editor.apply();
    }
}
