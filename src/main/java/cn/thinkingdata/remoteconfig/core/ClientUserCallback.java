package cn.thinkingdata.remoteconfig.core;

import cn.thinkingdata.remoteconfig.user.ClientUserManager;

/**
 * 获取ClientUserId回调
 */
public final class ClientUserCallback implements ClientUserManager.ClientUserListener {
    public final String appId;
    public final String templateCode;
    public final RemoteConfigClient instance;

    /**
     * Holds the client and the target appId and template code to use when the user id arrives.
     */
    public ClientUserCallback(RemoteConfigClient instance, String appId, String templateCode) {
        this.instance = instance;
        this.appId = appId;
        this.templateCode = templateCode;
    }
}
