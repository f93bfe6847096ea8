/*
 * Simulates losing and regaining the network through Robolectric's ConnectivityManager shadow and
 * checks the client's pendingTemplates queue. A fetch made offline is queued and sent once when
 * the network returns. When the network drops again while the queue is being drained, the template
 * not yet sent stays queued once.
 */
package cn.thinkingdata.remoteconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import cn.thinkingdata.remoteconfig.core.RemoteConfigClient;

import java.util.concurrent.CountDownLatch;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;

public class OfflineQueueTest extends RemoteConfigTestBase {

    private final ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
    /**
     * Captured at construction so comeOnline can restore it after a test sets the active network
     * to null.
     */
    private final NetworkInfo online = manager.getActiveNetworkInfo();

    /**
     * Restores the network and fires onAvailable on every registered callback, as the system
     * would.
     */
    private void comeOnline() {
        shadowOf(manager).setActiveNetworkInfo(online);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(manager).getNetworkCallbacks()) {
            callback.onAvailable(ShadowNetwork.newInstance(1));
        }
    }

    @Test
    public void aFetchWithoutNetworkIsQueuedAndSentOnceWhenTheNetworkComesBack() throws Exception {
        shadowOf(manager).setActiveNetworkInfo(null);
        String appId = app("offline");
        CountDownLatch applied = applied(appId, "default");
        TDRemoteConfig.init(RuntimeEnvironment.getApplication(), appId, server.url());
        RemoteConfigClient client = RemoteConfigClient.getInstance(appId);
        until(() -> !client.pendingTemplates.isEmpty());
        assertEquals(1, client.pendingTemplates.size());
        // Queued offline: one pending template and no request at the server.
        assertTrue(requests(appId).isEmpty());

        comeOnline();
        await(applied);
        // Waits past the apply to catch any duplicate send before checking that exactly one
        // request arrived.
        Thread.sleep(500);
        assertEquals(1, requests(appId).size());
        assertTrue(client.pendingTemplates.isEmpty());

        // A template queued again while the pending ones are fetched stays queued once.
        shadowOf(manager).setActiveNetworkInfo(null);
        String dropping = "dropping-" + System.nanoTime();
        // The network drops while the server answers the first pending template.
        server.apps.put(dropping, new JSONObject(server.apps.get("demo-app").toString()) {
            @Override
            public JSONObject getJSONObject(String name) throws JSONException {
                shadowOf(manager).setActiveNetworkInfo(null);
                return super.getJSONObject(name);
            }
        });
        // Two inits for the same app, default and promo, both queued while offline, give 2
        // pending.
        TDRemoteConfig.init(RuntimeEnvironment.getApplication(), settings(dropping, "default", null));
        TDRemoteConfig.init(RuntimeEnvironment.getApplication(), settings(dropping, "promo", null));
        RemoteConfigClient second = RemoteConfigClient.getInstance(dropping);
        until(() -> second.pendingTemplates.size() == 2);

        comeOnline();
        // Worked outcome: the first answer turns the network off, so 1 request is sent and the
        // other template stays pending once, not twice.
        until(() -> requests(dropping).size() == 1 && second.pendingTemplates.size() == 1);
        Thread.sleep(500);
        assertEquals(1, requests(dropping).size());
        assertEquals(1, second.pendingTemplates.size());
        // The one still pending is the template that was not sent.
        assertNotEquals(requests(dropping).get(0).optString("template_code"), second.pendingTemplates.get(0));
    }
}
