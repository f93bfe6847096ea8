package cn.thinkingdata.remoteconfig.core;

import java.util.ArrayList;

import cn.thinkingdata.remoteconfig.utils.RemoteConfigLog;

/**
 * 拉取等待网络可用的模板配置
 */
public final class PendingFetchTask implements Runnable {

    public final RemoteConfigClient instance;

    public PendingFetchTask(RemoteConfigClient instance) {
        this.instance = instance;
    }

    @Override
    public final void run() {
        // Each template queued while offline is fetched once, with the trigger value 1. The queue is
        // taken and cleared first, so a template queued again during the loop stays queued.
        ArrayList<String> templates;
        synchronized (this.instance.pendingTemplates) {
            templates = new ArrayList<>(this.instance.pendingTemplates);
            this.instance.pendingTemplates.clear();
        }
        for (String pTemplateCode : templates) {
            RemoteConfigLog.logInfo("network is available , fetch remote config");
            this.instance.fetchConfig(pTemplateCode, 1, false);
        }
    }
}
