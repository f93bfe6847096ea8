package cn.thinkingdata.remoteconfig;

import static org.junit.Assert.assertTrue;

import cn.thinkingdata.remoteconfig.receiver.TDRemoteConfigObservable;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import remoteconfigserver.RemoteConfigServer;

/** Starts the stand-in server in-process; the clients are static, so each test takes its own appId. */
@RunWith(RobolectricTestRunner.class)
public abstract class RemoteConfigTestBase {
    static RemoteConfigServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new RemoteConfigServer(0, "stubs/remoteconfigserver/remote-config.json");
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** A new appId that the server knows as the data file's demo app. */
    static String app(String name) throws Exception {
        String appId = name + "-" + System.nanoTime();
        server.apps.put(appId, server.apps.get("demo-app"));
        return appId;
    }

    /** Counts down on the next successful apply of the app's template. */
    static CountDownLatch applied(String appId, String templateCode) {
        CountDownLatch latch = new CountDownLatch(1);
        TDRemoteConfigObservable.getInstance().registerObserver(new TDRemoteConfigObservable.Observer() {
            @Override
            public void onConfigApplySuccess(String app, String template, String userId) {
                if (app.equals(appId) && template.equals(templateCode)) {
                    latch.countDown();
                }
            }

            @Override
            public void onConfigExpired(String app, String template, String userId) {
            }
        });
        return latch;
    }

    static void await(CountDownLatch latch) throws InterruptedException {
        assertTrue("timed out", latch.await(20, TimeUnit.SECONDS));
    }
}
