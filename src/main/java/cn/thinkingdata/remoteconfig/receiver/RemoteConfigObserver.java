/*
 * Reacts to identity events from the core SDK by asking ClientUserManager to resolve the client
 * user ID for the affected remote config client. Login, distinct ID change and logout all follow
 * the same path. Each looks up the client by app ID, skips it when none exists or when the system
 * config stops rcc_client for that app, and passes a ClientUserCallback bound to the client and
 * the new IDs. SDK init, enqueued data and time calibration events are accepted but do nothing.
 */
package cn.thinkingdata.remoteconfig.receiver;

import cn.thinkingdata.core.receiver.TDObserver;
import cn.thinkingdata.remoteconfig.core.ClientUserCallback;
import cn.thinkingdata.remoteconfig.core.RemoteConfigClient;
import cn.thinkingdata.remoteconfig.sysconfig.SystemConfigManager;
import cn.thinkingdata.remoteconfig.user.ClientUserManager;

import org.json.JSONObject;

public final class RemoteConfigObserver implements TDObserver {

    public final void onSdkInitReceived(String appId) {
    }

    public final void onLoginReceived(String accountId, String distinctId, String appId) {
        RemoteConfigClient client = RemoteConfigClient.getInstance(appId);
        // The stop check uses the client's stored appId, not the parameter, so both must refer to
        // the same app for the check to apply.
        if (client != null && !SystemConfigManager.getInstance().isRCCStop(client.store.appId)) {
            ClientUserManager.getInstance(client.context).getClientUserId(client.store.appId, accountId, distinctId, new ClientUserCallback(client, accountId, distinctId));
        }
    }

    public final void onDistinctIdReceived(String accountId, String distinctId, String appId) {
        RemoteConfigClient client = RemoteConfigClient.getInstance(appId);
        if (client != null && !SystemConfigManager.getInstance().isRCCStop(client.store.appId)) {
            ClientUserManager.getInstance(client.context).getClientUserId(client.store.appId, accountId, distinctId, new ClientUserCallback(client, accountId, distinctId));
        }
    }

    public final void onLogoutReceived(String distinctId, String appId) {
        // Logout continues with an empty account ID, so the lookup and callback carry only the
        // distinct ID.
        String accountId = "";
        RemoteConfigClient client = RemoteConfigClient.getInstance(appId);
        if (client != null && !SystemConfigManager.getInstance().isRCCStop(client.store.appId)) {
            ClientUserManager.getInstance(client.context).getClientUserId(client.store.appId, accountId, distinctId, new ClientUserCallback(client, accountId, distinctId));
        }
    }

    public final void onDataEnqueued(String jsonData, JSONObject eventObject) {
    }

    public final void onTimeCalibrated() {
    }

}
