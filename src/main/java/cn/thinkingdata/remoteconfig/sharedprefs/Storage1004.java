/*
 * Persists a single long in shared preferences under the fixed key "storage_1004", which takes no
 * template code. Load yields -1 when nothing has been saved.
 */
package cn.thinkingdata.remoteconfig.sharedprefs;

import android.content.SharedPreferences;

import cn.thinkingdata.core.sp.SharedPreferencesStorage;

import java.util.concurrent.Future;

public final class Storage1004 extends SharedPreferencesStorage<Long> {

    public Storage1004(Future<SharedPreferences> storedSharedPrefs) {
        super(storedSharedPrefs, "storage_1004");
    }

    @Override
    public final void load(SharedPreferences sharedPreferences) {
        this.data = sharedPreferences.getLong(storageKey, -1L);
    }

    @Override
    public final void save(SharedPreferences.Editor editor, Long toSave) {
        // Unboxing toSave throws NullPointerException if it is null.
        editor.putLong(storageKey, toSave);
        editor.apply();
    }
}
