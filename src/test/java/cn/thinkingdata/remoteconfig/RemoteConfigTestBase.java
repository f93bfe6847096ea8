/*
 * Shared fixture for the module's tests. It starts an in-process server per test class and hands
 * out unique appIds that reuse the server's demo-app data. Helpers wait on apply or expiry
 * notices, poll conditions with a 20-second limit, build settings and read back the requests the
 * server received. Module clients and the observable are process-wide singletons, so unique appIds
 * keep one test's clients and notices apart from another's. Observers registered by the helpers
 * are never removed and pile up over a run.
 */
package cn.thinkingdata.remoteconfig;

import static org.junit.Assert.assertTrue;

import android.util.Pair;

import cn.thinkingdata.core.router.TRouter;
import cn.thinkingdata.core.router.provider.IAnalyticsProvider;
import cn.thinkingdata.remoteconfig.core.RemoteConfigClient;
import cn.thinkingdata.remoteconfig.receiver.TDRemoteConfigObservable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import remoteconfigserver.RemoteConfigServer;

/** Starts the stand-in server in-process; the clients are static, so each test takes its own appId. */
@RunWith(RobolectricTestRunner.class)
public abstract class RemoteConfigTestBase {
    static RemoteConfigServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system pick a free port; tests read the address through server.url().
        server = new RemoteConfigServer(0, "stubs/remoteconfigserver/remote-config.json");
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** A new appId that the server knows as the data file's demo app. */
    static String app(String name) throws Exception {
        // The nanoTime suffix keeps names from colliding across tests in the same process.
        String appId = name + "-" + System.nanoTime();
        // The same JSONObject is shared with demo-app, so tests that change an app's data put a
        // copy first, as StoredValuesTest does.
        server.apps.put(appId, server.apps.get("demo-app"));
        return appId;
    }

    /** Counts down on the next successful apply of the app's template. */
    static CountDownLatch applied(String appId, String templateCode) {
        return observed(appId, templateCode, false);
    }

    /** Counts down on the next apply (or, with expired, expiry notice) of the app's template. */
    static CountDownLatch observed(String appId, String templateCode, boolean expired) {
        // A latch of one: later matching notices change nothing.
        CountDownLatch latch = new CountDownLatch(1);
        TDRemoteConfigObservable.getInstance().registerObserver(new TDRemoteConfigObservable.Observer() {
            @Override
            public void onConfigApplySuccess(String app, String template, String userId) {
                // Matching both appId and template code keeps notices from other tests' apps from
                // releasing this latch.
                if (!expired && app.equals(appId) && template.equals(templateCode)) {
                    latch.countDown();
                }
            }

            @Override
            public void onConfigExpired(String app, String template, String userId) {
                if (expired && app.equals(appId) && template.equals(templateCode)) {
                    latch.countDown();
                }
            }
        });
        return latch;
    }

    static void await(CountDownLatch latch) throws InterruptedException {
        // Fails with "timed out" after 20 seconds instead of blocking for good.
        assertTrue("timed out", latch.await(20, TimeUnit.SECONDS));
    }

    static void until(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        // A condition already true returns at once; otherwise it is checked every 50 ms, about 400
        // times, before the deadline assertion fails.
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(50);
        }
    }

    static TDRemoteConfigSettings settings(String appId, String templateCode, TDRemoteConfigSettings.TDRemoteConfigMode mode) {
        TDRemoteConfigSettings settings = new TDRemoteConfigSettings();
        settings.appId = appId;
        settings.serverUrl = server.url();
        settings.templateCode = templateCode;
        settings.mode = mode;
        return settings;
    }

    /** Inits the app's template and waits for its first successful fetch. */
    static RemoteConfigClient initAndFetch(TDRemoteConfigSettings settings) throws Exception {
        // The latch is created before init so an apply during init cannot be missed.
        CountDownLatch latch = applied(settings.appId, settings.templateCode);
        TDRemoteConfig.init(RuntimeEnvironment.getApplication(), settings);
        await(latch);
        return RemoteConfigClient.getInstance(settings.appId);
    }

    static RemoteConfigClient initAndFetch(String appId, String templateCode, TDRemoteConfigSettings.TDRemoteConfigMode mode) throws Exception {
        return initAndFetch(settings(appId, templateCode, mode));
    }

    /** The template requests that the server received for the app, oldest first. */
    static List<JSONObject> requests(String appId) {
        List<JSONObject> result = new ArrayList<>();
        for (JSONObject request : server.received) {
            // Requests are matched on their "appid" field and kept in the order the server
            // recorded them.
            if (request.optString("appid").equals(appId)) {
                result.add(request);
            }
        }
        return result;
    }

    static JSONObject lastRequest(String appId) {
        List<JSONObject> all = requests(appId);
        // Throws IndexOutOfBoundsException when the app has no requests.
        return all.get(all.size() - 1);
    }

    /** The analytics host's provider, registered where the module looks for it. */
    static class Provider implements IAnalyticsProvider {
        /**
         * Volatile because the module may read these fields from other threads while a test
         * changes them.
         */
        volatile String loginId = "";
        volatile String distinctId = "";
        volatile long clockOffset;

        Provider register() {
            // Returns this so a test can register and then set fields on the result.
            TRouter.getInstance().register("/thinkingdata/provider/analytic", this);
            return this;
        }

        @Override
        public String getLoginId(String appId) {
            return loginId;
        }

        @Override
        public String getDistinctId(String appId) {
            return distinctId;
        }

        @Override
        public Map<String, Object> getAnalyticsProperties(String appId) {
            return new HashMap<>();
        }

        @Override
        public Pair<Long, ?> getCurrentTimeStamp() {
            // Worked example: clockOffset -3,600,000 ms gives a time one hour behind
            // System.currentTimeMillis().
            return new Pair<>(System.currentTimeMillis() + clockOffset, true);
        }
    }
}
