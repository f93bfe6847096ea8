/*
 * Adapter hook that, when the network is reported available and NetWorkUtils confirms it for the
 * client's context, schedules the client's queued template fetches.
 */
package cn.thinkingdata.remoteconfig.core;

import cn.thinkingdata.core.utils.NetWorkUtils;
import cn.thinkingdata.remoteconfig.adapter.NetworkAdapter;

/**
 * 远程配置拉取触发监听器
 */
public final class NetworkCallback extends NetworkAdapter {

    public final RemoteConfigClient instance;

    public NetworkCallback(RemoteConfigClient instance) {
        this.instance = instance;
    }

    @Override
    public final void onNetworkAvailable() {
        // 网络可用时，拉取配置
        if (NetWorkUtils.isNetWorkAvailable(this.instance.context)) {
            RemoteConfigClient.schedulePendingFetch(this.instance);
        }
    }
}
