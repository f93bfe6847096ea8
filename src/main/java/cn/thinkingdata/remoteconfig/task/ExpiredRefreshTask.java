/*
 * Walks the refresh entries and fetches again any template last fetched more than six hours ago,
 * whatever its expireTime. Entries without a client or template are skipped.
 */
package cn.thinkingdata.remoteconfig.task;

import cn.thinkingdata.remoteconfig.core.RemoteConfigClient;
import cn.thinkingdata.remoteconfig.core.TemplateConfig;
import cn.thinkingdata.remoteconfig.utils.RemoteConfigUtils;

import java.util.List;

/**
 * RC主动更新
 */
public final class ExpiredRefreshTask implements Runnable {

    public final TimerScheduler manager;

    public ExpiredRefreshTask(TimerScheduler manager) {
        this.manager = manager;
    }

    @Override
    public final void run() {
        List<ConfigEntry> entryList = RemoteConfigUtils.copyFetchTasks(manager.refreshEntries);
        for (ConfigEntry entry : entryList) {
            RemoteConfigClient client = RemoteConfigClient.getInstance(entry.appId);
            if (client == null) {
                continue;
            }
            TemplateConfig templateConfig = client.store.getTemplate(entry.templateCode);
            if (templateConfig == null) {
                continue;
            }
            // Milliseconds: 6*60*60*1000 = 21,600,000. A fetch at time T is repeated once now
            // passes T + 21,600,001 ms; a lastFetchTime of 0 triggers a fetch at once.
            if (System.currentTimeMillis() - templateConfig.lastFetchTime > 6 * 60 * 60 * 1000L) {
                client.fetchConfig(entry.templateCode, 1, true);
            }
        }
    }
}
