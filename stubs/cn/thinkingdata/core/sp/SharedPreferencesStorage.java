// Stand-in for the core library's single-value store in SharedPreferences.
package cn.thinkingdata.core.sp;

import android.content.SharedPreferences;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public abstract class SharedPreferencesStorage<T> {
    protected final Future<SharedPreferences> loadStoredPreferences;
    protected final String storageKey;
    protected T data;
    private boolean loaded;

    public SharedPreferencesStorage(Future<SharedPreferences> loadStoredPreferences, String storageKey) {
        this.loadStoredPreferences = loadStoredPreferences;
        this.storageKey = storageKey;
    }

    public abstract void load(SharedPreferences sharedPreferences);

    public abstract void save(SharedPreferences.Editor editor, T data);

    /** Loads from the preferences on the first call, then gives the value held. */
    public synchronized T get() {
        if (!loaded) {
            load(preferences());
            loaded = true;
        }
        return data;
    }

    public synchronized void put(T value) {
        data = value;
        loaded = true;
        save(preferences().edit(), value);
    }

    private SharedPreferences preferences() {
        try {
            return loadStoredPreferences.get();
        } catch (InterruptedException | ExecutionException e) {
            throw new IllegalStateException(e);
        }
    }
}
