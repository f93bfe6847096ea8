/*
 * Persists one long under the key "user_id" in the supplied preferences. load yields the stored
 * value, or -1 when the key is absent. save commits with apply, which writes asynchronously.
 */
package cn.thinkingdata.remoteconfig.sharedprefs;

import android.content.SharedPreferences;

import cn.thinkingdata.core.sp.SharedPreferencesStorage;

import java.util.concurrent.Future;

public final class UserIdStorage extends SharedPreferencesStorage<Long> {

    public UserIdStorage(Future<SharedPreferences> storedSharedPrefs) {
        super(storedSharedPrefs, "user_id");
    }

    @Override
    public final void load(SharedPreferences sharedPreferences) {
        long userId = sharedPreferences.getLong(storageKey, -1L);
        this.data = userId;
    }

    @Override
    public final void save(SharedPreferences.Editor editor, Long toSave) {
        // toSave must not be null, since putLong unboxes it.
        editor.putLong(storageKey, toSave);
        editor.apply();
    }
}
