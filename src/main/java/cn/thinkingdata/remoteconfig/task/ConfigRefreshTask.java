/*
 * One-shot task that fetches a single entry's template through its client, passing true as the
 * third argument. A null entry or an app with no client makes the task do nothing.
 */
package cn.thinkingdata.remoteconfig.task;

import cn.thinkingdata.remoteconfig.core.RemoteConfigClient;

public final class ConfigRefreshTask implements Runnable {

    public final ConfigEntry entry;

    public ConfigRefreshTask(ConfigEntry entry) {
        this.entry = entry;
    }

    @Override
    public final void run() {
        if (entry == null) {
            return;
        }
        RemoteConfigClient client = RemoteConfigClient.getInstance(entry.appId);
        if (client == null) {
            return;
        }
        client.fetchConfig(entry.templateCode, 1, true);
    }
}
