/*
 * Exercises how the module handles error answers, capturing analytics "track" calls through a
 * router plugin registered once for the class. It covers four cases: a business error on a debug
 * template, a retry code provoked by skewing the provider clock, a debug template the server
 * treats as normal, and a local HTTP server whose answers carry a wrong or missing sign. Events
 * are counted per appId because the captured list is static and shared by every test in the class.
 */
package cn.thinkingdata.remoteconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.thinkingdata.core.router.TRouter;
import cn.thinkingdata.core.router.plugin.IPlugin;
import cn.thinkingdata.core.router.plugin.MethodCall;
import cn.thinkingdata.remoteconfig.core.RemoteConfigClient;
import cn.thinkingdata.remoteconfig.core.TemplateConfig;
import cn.thinkingdata.remoteconfig.task.ConfigEntry;
import cn.thinkingdata.remoteconfig.task.TimerScheduler;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ErrorAnswerTest extends RemoteConfigTestBase {

    /**
     * Copy-on-write because calls may be added from other threads while a test is iterating the
     * list.
     */
    private static final List<MethodCall> tracked = new CopyOnWriteArrayList<>();

    @BeforeClass
    public static void registerAnalyticsHost() {
        // Every MethodCall routed to this path is kept; the cast makes the method reference an
        // IPlugin.
        TRouter.getInstance().register("/thinkingdata/analytic", (IPlugin) tracked::add);
    }

    private static int events(String eventName, String appId) {
        int count = 0;
        for (MethodCall call : tracked) {
            // An event counts only when method, event name and appId all match, so events from
            // other tests' apps are ignored.
            if (call.method.equals("track") && call.argument("eventName").equals(eventName) && call.argument("appId").equals(appId)) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void aBusinessCodeForADebugTemplateIsReportedOnceAndStopsItsTimer() throws Exception {
        String appId = app("business");
        // The test expects the template "missing" to draw a business error for this app.
        TDRemoteConfig.init(RuntimeEnvironment.getApplication(), settings(appId, "missing", TDRemoteConfigSettings.TDRemoteConfigMode.DEBUG));
        until(() -> events("te_ops_client_debug_test", appId) == 1);
        ConfigEntry entry = new ConfigEntry(appId, "missing");
        // Builds a fresh entry and relies on ConfigEntry equality by appId and template code to
        // find the scheduled one.
        until(() -> !TimerScheduler.getInstance().checkEntries.contains(entry));
        MethodCall call = tracked.get(tracked.size() - 1);
        // The last captured call is taken as the debug report; its properties carry pull_fail_code
        // -2 under #rcc_pull_result.
        assertEquals(-2, ((JSONObject) call.argument("properties")).getJSONObject("#rcc_pull_result").getInt("pull_fail_code"));

        // fetchConfig is expected to finish before returning, so the count can be checked right
        // after; a second fetch must add no second debug report.
        RemoteConfigClient.getInstance(appId).fetchConfig("missing", 1, false);
        assertEquals(1, events("te_ops_client_debug_test", appId));
    }

    @Test
    public void aRetryCodeIsFetchedAgainThreeSecondsLaterWhileRetriesRemain() throws Exception {
        String appId = app("retry");
        RemoteConfigClient client = initAndFetch(appId, "default", null);
        // The test expects this one-hour skew to make the server answer with a retry code.
        Provider skewed = new Provider().register();
        skewed.clockOffset = -60 * 60 * 1000L;
        try {
            long start = System.currentTimeMillis();
            // Worked count: initAndFetch made 1 request. This call sends one, gets the retry code,
            // waits at least 3 s and sends one more, giving 3.
            client.fetchConfig("default", 2, false);
            assertTrue(System.currentTimeMillis() - start >= 3000);
            assertEquals(3, requests(appId).size());
        } finally {
            // Registering null at the provider path keeps the skewed clock from reaching later
            // tests.
            TRouter.getInstance().register("/thinkingdata/provider/analytic", null);
        }
    }

    @Test
    public void aDebugTemplateTheServerDoesNotDebugTurnsNormal() throws Exception {
        String appId = app("to-normal");
        TDRemoteConfig.init(RuntimeEnvironment.getApplication(), settings(appId, "default", TDRemoteConfigSettings.TDRemoteConfigMode.DEBUG));
        RemoteConfigClient client = RemoteConfigClient.getInstance(appId);
        TemplateConfig template = client.store.getTemplate("default");
        // Polled because init returns before the first answer arrives and switches the mode.
        until(() -> template.settings.mode == TDRemoteConfigSettings.TDRemoteConfigMode.NORMAL);
        assertTrue(template.baseUrl.endsWith("/v1/remote-config/get"));
        ConfigEntry entry = new ConfigEntry(appId, "default");
        // After turning normal, the template is expected to sit in the refresh entries and no
        // longer in the check entries.
        assertTrue(TimerScheduler.getInstance().refreshEntries.contains(entry));
        assertFalse(TimerScheduler.getInstance().checkEntries.contains(entry));

        client.fetchConfig("default", 1, false);
        // A normal fetch is expected to set a positive expire time.
        assertTrue(template.expireTime > 0);
    }

    @Test
    public void anAnswerWithAWrongOrNoSignAppliesNothing() throws Exception {
        // Starts as a non-null sign so the first answers carry a sign header; the second phase
        // sets it to null to drop the header.
        AtomicReference<String> sign = new AtomicReference<>("0000");
        HttpServer tampered = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        tampered.createContext("/", exchange -> {
            // Every answer has the same body with code 0; only the sign header changes between the
            // two phases.
            byte[] body = "{\"code\":0,\"msg\":\"ok\",\"data\":\"H4sIAAAAAAAAAA==\"}".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("timestamp", "1");
            if (sign.get() != null) {
                exchange.getResponseHeaders().add("sign", sign.get());
            }
            // The length comes from the byte array, not the string, so it matches what is written.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        tampered.start();
        try {
            String appId = "tampered-" + System.nanoTime();
            TDRemoteConfig.init(RuntimeEnvironment.getApplication(), appId, "http://127.0.0.1:" + tampered.getAddress().getPort());
            // A wrong sign is expected to produce exactly one te_ops_client_risk_record event.
            until(() -> events("te_ops_client_risk_record", appId) == 1);
            RemoteConfigClient client = RemoteConfigClient.getInstance(appId);
            TemplateConfig template = client.store.getTemplate("default");
            // expireTime still 0 shows that no answer was applied.
            assertEquals(0, template.expireTime);

            sign.set(null);
            client.fetchConfig("default", 1, false);
            // With no sign header at all, no further risk event is expected, and nothing is
            // applied.
            assertEquals(1, events("te_ops_client_risk_record", appId));
            assertEquals(0, template.expireTime);
            assertEquals(0, template.remoteConfig.length());
        } finally {
            // stop(0) closes the server without waiting for open exchanges.
            tampered.stop(0);
        }
    }
}
