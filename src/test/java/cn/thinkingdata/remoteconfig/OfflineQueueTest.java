package cn.thinkingdata.remoteconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import cn.thinkingdata.remoteconfig.core.RemoteConfigClient;

import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;

public class OfflineQueueTest extends RemoteConfigTestBase {

    @Test
    public void aFetchWithoutNetworkIsQueuedAndSentOnceWhenTheNetworkComesBack() throws Exception {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = manager.getActiveNetworkInfo();
        shadowOf(manager).setActiveNetworkInfo(null);
        String appId = app("offline");
        CountDownLatch applied = applied(appId, "default");
        TDRemoteConfig.init(RuntimeEnvironment.getApplication(), appId, server.url());
        RemoteConfigClient client = RemoteConfigClient.getInstance(appId);
        until(() -> !client.pendingTemplates.isEmpty());
        assertEquals(1, client.pendingTemplates.size());
        assertTrue(requests(appId).isEmpty());

        shadowOf(manager).setActiveNetworkInfo(online);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(manager).getNetworkCallbacks()) {
            callback.onAvailable(ShadowNetwork.newInstance(1));
        }
        await(applied);
        Thread.sleep(500);
        assertEquals(1, requests(appId).size());
        assertTrue(client.pendingTemplates.isEmpty());
    }
}
