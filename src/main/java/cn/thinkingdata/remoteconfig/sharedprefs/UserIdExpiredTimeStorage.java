/*
 * Persists one long under the key "user_id_expired_time" in the preferences it is given. A stored
 * value is read on load, with -1 when none exists. save writes with apply, so the disk write
 * happens asynchronously.
 */
package cn.thinkingdata.remoteconfig.sharedprefs;

import android.content.SharedPreferences;

import cn.thinkingdata.core.sp.SharedPreferencesStorage;

import java.util.concurrent.Future;

public final class UserIdExpiredTimeStorage extends SharedPreferencesStorage<Long> {

    public UserIdExpiredTimeStorage(Future<SharedPreferences> storedSharedPrefs) {
        super(storedSharedPrefs, "user_id_expired_time");
    }

    @Override
    public final void load(SharedPreferences sharedPreferences) {
        // -1 is the marker for nothing stored.
        long expiredTime = sharedPreferences.getLong(storageKey, -1L);
        this.data = expiredTime;
    }

    @Override
    public final void save(SharedPreferences.Editor editor, Long toSave) {
        // toSave is unboxed here and must not be null.
        editor.putLong(storageKey, toSave);
        editor.apply();
    }
}
