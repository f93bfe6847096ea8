// Stand-in for the core library's storage plug-in: numbered stores in one SharedPreferences file.
package cn.thinkingdata.core.sp;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

public abstract class AbstractStoragePlugin {
    protected final Future<SharedPreferences> storedSharedPrefs;

    public AbstractStoragePlugin(final Context context, final String name) {
        FutureTask<SharedPreferences> task = new FutureTask<>(() -> context.getSharedPreferences(name, Context.MODE_PRIVATE));
        task.run();
        storedSharedPrefs = task;
        createStorage(context);
    }

    public abstract void createStorage(Context context);

    public abstract <T> SharedPreferencesStorage<T> getSharePreferenceStorage(int id);

    public <T> void save(int id, T value) {
        SharedPreferencesStorage<T> storage = getSharePreferenceStorage(id);
        if (storage != null) {
            storage.put(value);
        }
    }

    public <T> T get(int id) {
        SharedPreferencesStorage<T> storage = getSharePreferenceStorage(id);
        return storage == null ? null : storage.get();
    }
}
