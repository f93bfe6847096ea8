/*
 * Holds one app's remote config and default config storages for a single template code, in a
 * preferences file named from the app ID. Unlike the app-level plugin, the storages are built by
 * initStorages from the constructor, and createStorage is left empty. Calling initStorages again
 * rebinds both fields to another template code. getSharePreferenceStorage maps 1002 and 1008 to
 * them and returns null otherwise.
 */
package cn.thinkingdata.remoteconfig.sharedprefs;

import android.content.Context;

import cn.thinkingdata.core.sp.AbstractStoragePlugin;
import cn.thinkingdata.core.sp.SharedPreferencesStorage;

public final class RemoteConfigStoragePlugin extends AbstractStoragePlugin {

    public RemoteConfigStorage remoteConfigStorage;

    public DefaultConfigStorage defaultConfigStorage;

    public RemoteConfigStoragePlugin(Context context, String appId, String templateCode) {
        super(context, "td.remote.config." + appId);
        // Needs storedSharedPrefs to be set by the time the superclass constructor returns,
        // because both storages are built from it.
        initStorages(templateCode);
    }

    @Override
    public final void createStorage(Context context) {

    }

    @Override
    public final <T> SharedPreferencesStorage<T> getSharePreferenceStorage(int id) {
        switch (id) {
            case 1002:
                return (SharedPreferencesStorage<T>) remoteConfigStorage;
            case 1008:
                return (SharedPreferencesStorage<T>) defaultConfigStorage;
        }
        return null;
    }

    public final void initStorages(String templateCode) {
        remoteConfigStorage = new RemoteConfigStorage(storedSharedPrefs, templateCode);
        defaultConfigStorage = new DefaultConfigStorage(storedSharedPrefs, templateCode);
    }
}
