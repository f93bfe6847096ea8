package cn.thinkingdata.remoteconfig.core;

import java.util.ArrayList;

/**
 * Applies a newly resolved client user id and fetches every template of the client again with it.
 */
public final class CallbackTask implements Runnable {
    public final ClientUserCallback callback;
    public final String clientUserId;

    public CallbackTask(ClientUserCallback callback, String clientUserId) {
        this.callback = callback;
        this.clientUserId = clientUserId;
    }

    @Override
    public final void run() {
        RemoteConfigClient instance = callback.instance;
        // The id is set before the refetch so every request below carries it.
        instance.store.userId = clientUserId;
        ArrayList<String> templateCodes;
        // The keys are copied under the map's lock, so the fetches below run without holding it.
        synchronized (instance.store.templates) {
            templateCodes = new ArrayList<>(instance.store.templates.keySet());
        }
        for (String templateCode : templateCodes) {
            instance.fetchConfig(templateCode, 3, false);
        }
    }
}
