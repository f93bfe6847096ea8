/*
 * Groups one app's user-ID related storages in a single preferences file and hands them out by
 * numeric id. createStorage builds all four on the shared storedSharedPrefs, and
 * getSharePreferenceStorage maps ids 1006, 1007, 1003 and 1004 to them. Lookups return null for
 * any other id, and for every id while createStorage has not run yet.
 */
package cn.thinkingdata.remoteconfig.sharedprefs;

import android.content.Context;

import cn.thinkingdata.core.sp.AbstractStoragePlugin;
import cn.thinkingdata.core.sp.SharedPreferencesStorage;

public final class AppConfigStoragePlugin extends AbstractStoragePlugin {

    public UserIdStorage userIdStorage;

    public UserIdExpiredTimeStorage userIdExpiredStorage;

    public Storage1003 storage1003;

    public Storage1004 storage1004;

    public AppConfigStoragePlugin(Context context, String appId) {
        // The file name is per app: app ID "abc" gives "td.app.config.abc", so apps never share
        // these values.
        super(context, "td.app.config." + appId);
    }

    @Override
    public final void createStorage(Context context) {
        userIdStorage = new UserIdStorage(storedSharedPrefs);
        userIdExpiredStorage = new UserIdExpiredTimeStorage(storedSharedPrefs);
        storage1003 = new Storage1003(storedSharedPrefs);
        storage1004 = new Storage1004(storedSharedPrefs);
    }

    @Override
    public final <T> SharedPreferencesStorage<T> getSharePreferenceStorage(int id) {
        switch (id) {
            case 1006:
                return (SharedPreferencesStorage<T>) userIdStorage;
            case 1007:
                return (SharedPreferencesStorage<T>) userIdExpiredStorage;
            case 1003:
                return (SharedPreferencesStorage<T>) storage1003;
            case 1004:
                return (SharedPreferencesStorage<T>) storage1004;
        }
        return null;
    }

}
