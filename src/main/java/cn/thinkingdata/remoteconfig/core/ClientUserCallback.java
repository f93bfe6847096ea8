package cn.thinkingdata.remoteconfig.core;

import cn.thinkingdata.remoteconfig.user.ClientUserManager;

/**
 * 获取ClientUserId回调
 */
public final class ClientUserCallback implements ClientUserManager.ClientUserListener {
    public final String accountId;
    public final String distinctId;
    public final RemoteConfigClient instance;

    /**
     * Holds the client, and the account and distinct ids that the user id is resolved for.
     */
    public ClientUserCallback(RemoteConfigClient instance, String accountId, String distinctId) {
        this.instance = instance;
        this.accountId = accountId;
        this.distinctId = distinctId;
    }
}
