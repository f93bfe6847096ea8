/*
 * Periodic check run on the thread pool by TimerScheduler. Mode 1 walks the refresh entries; any
 * other mode walks the check entries. For each entry with a live client and a known template, it
 * announces expiry and fetches again when the template has expired or has no expiry time. A forced
 * entry is fetched again even while still valid. Entries without a client or template are skipped.
 */
package cn.thinkingdata.remoteconfig.task;

import cn.thinkingdata.remoteconfig.core.RemoteConfigClient;
import cn.thinkingdata.remoteconfig.core.TemplateConfig;
import cn.thinkingdata.remoteconfig.receiver.TDRemoteConfigObservable;
import cn.thinkingdata.remoteconfig.utils.RemoteConfigLog;
import cn.thinkingdata.remoteconfig.utils.RemoteConfigUtils;

import java.util.List;

/**
 * RC主动更新
 */
public final class ConfigCheckTask implements Runnable {

    public final TimerScheduler manager;

    public final int mode;

    public ConfigCheckTask(TimerScheduler manager, int mode) {
        this.manager = manager;
        this.mode = mode;
    }

    @Override
    public final void run() {
        List<ConfigEntry> entryList;
        if (mode == 1) {
            entryList = RemoteConfigUtils.copyFetchTasks(manager.refreshEntries);
        } else {
            entryList = RemoteConfigUtils.copyFetchTasks(manager.checkEntries);
        }
        for (ConfigEntry entry : entryList) {
            RemoteConfigClient client = RemoteConfigClient.getInstance(entry.appId);
            if (client == null) {
                continue;
            }
            TemplateConfig templateConfig = client.store.getTemplate(entry.templateCode);
            if (templateConfig == null) {
                continue;
            }
            // expireTime is compared in seconds: expireTime 1000 with now 1001 s counts as
            // expired. Since now is above 0, expireTime 0 also counts as expired and is logged.
            boolean isExpired = System.currentTimeMillis() / 1000 > templateConfig.expireTime;
            if (isExpired) {
                RemoteConfigLog.logInfo("remote config is expired");
            }
            boolean needRefresh = templateConfig.expireTime == 0 || isExpired;
            if (needRefresh) {
                // Observers learn of expiry before the new fetch starts, along with the user ID
                // held by the template's store.
                TDRemoteConfigObservable.getInstance().notifyOnConfigExpired(entry.appId, entry.templateCode, templateConfig.store.userId);
            }
            // A forced entry that is still valid is fetched again without an expiry notice.
            if (needRefresh || entry.force) {
                client.fetchConfig(entry.templateCode, 1, false);
            }
        }
    }
}
