/*
 * Drives the module the way a host SDK would, by passing an "init" MethodCall with a list of
 * TDSettings straight to RemoteConfigPlugin. It checks per-app template params, a repeated host
 * init and the log switch. It also checks that custom fetch params, given through settings or the
 * public setter, reach the server as strings.
 */
package cn.thinkingdata.remoteconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import cn.thinkingdata.core.TDSettings;
import cn.thinkingdata.core.router.plugin.MethodCall;
import cn.thinkingdata.remoteconfig.core.RemoteConfigClient;
import cn.thinkingdata.remoteconfig.core.TemplateConfig;
import cn.thinkingdata.remoteconfig.plugin.RemoteConfigPlugin;
import cn.thinkingdata.remoteconfig.utils.RemoteConfigLog;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

public class HostStartTest extends RemoteConfigTestBase {

    @Test
    public void theHostsInitStartsEachAppsTemplatesWithTheirOwnParams() throws Exception {
        String appA = app("host-a");
        String appB = app("host-b");
        CountDownLatch aDefault = applied(appA, "default");
        CountDownLatch aPromo = applied(appA, "promo");
        CountDownLatch bDefault = applied(appB, "default");
        // One host init for two apps: appA lists default and promo at levels 3 and 7, appB lists
        // no template yet still gets default applied.
        hostInit(host(appA, true, template("default", 3), template("promo", 7)), host(appB, true));
        await(aDefault);
        await(aPromo);
        await(bDefault);
        // The default template goes out with template_code "", which is why it is looked up with
        // ""; the int level 3 arrives as the string "3".
        assertEquals("3", request(appA, "").getJSONObject("request_params").get("level"));
        assertEquals("7", request(appA, "promo").getJSONObject("request_params").get("level"));
        // Both apps asked for logging, so the module's log flag is on.
        assertTrue(RemoteConfigLog.debugEnabled);

        RemoteConfigClient client = RemoteConfigClient.getInstance(appA);
        // A second host init for appA lists promo again plus a new extra template, with logging
        // off.
        hostInit(host(appA, false, template("promo", 7), template("extra", 1)));
        until(() -> request(appA, "extra") != null);
        assertSame(client, RemoteConfigClient.getInstance(appA));
        // Worked count: default and promo from the first init plus extra gives 3 templates on the
        // same client.
        assertEquals(3, client.store.templates.size());
        // 2 requests from the first init plus 1 for extra gives 3, so the already known promo is
        // not fetched again.
        assertEquals(3, requests(appA).size());
        // The latest host init's enableLog false turns the flag off.
        assertFalse(RemoteConfigLog.debugEnabled);
    }

    @Test
    public void customFetchParamsReachTheServerAsStrings() throws Exception {
        String appId = app("params");
        TDRemoteConfigSettings settings = settings(appId, "default", null);
        settings.setCustomFetchParams(new JSONObject().put("level", 3));
        RemoteConfigClient client = initAndFetch(settings);
        assertEquals("3", lastRequest(appId).getJSONObject("request_params").get("level"));

        // The empty template code addresses the default template, as the read at 574 shows.
        TDRemoteConfig.setCustomFetchParams(new JSONObject().put("vip", true), appId, "");
        TemplateConfig template = client.store.getTemplate("default");
        // Polled because the new params reach the template after the setter returns.
        until(() -> template.customFetchParams.containsKey("vip"));
        client.fetchConfig("default", 1, false);
        JSONObject params = lastRequest(appId).getJSONObject("request_params");
        // The params merge: vip is added as "true" and the earlier level stays "3".
        assertEquals("true", params.get("vip"));
        assertEquals("3", params.get("level"));
    }

    @Test
    public void enableLogSwitchesTheModulesLogging() throws Exception {
        String appId = app("log");
        initAndFetch(appId, "default", null);
        TDRemoteConfig.enableLog(false);
        // Clearing captured logs first makes the emptiness check see only the getString call that
        // follows.
        ShadowLog.reset();
        TDRemoteConfig.getString("welcome_text", appId, "");
        assertTrue(ShadowLog.getLogsForTag("TDRemoteConfigSDK").isEmpty());

        TDRemoteConfig.enableLog(true);
        TDRemoteConfig.getString("welcome_text", appId, "");
        assertFalse(ShadowLog.getLogsForTag("TDRemoteConfigSDK").isEmpty());
    }

    /**
     * Returns the oldest request for the template code, or null when the server has none.
     */
    private static JSONObject request(String appId, String templateCode) {
        for (JSONObject request : requests(appId)) {
            if (request.optString("template_code").equals(templateCode)) {
                return request;
            }
        }
        return null;
    }

    private static TDSettings.TDTemplate template(String code, int level) throws Exception {
        TDSettings.TDTemplate template = new TDSettings.TDTemplate();
        template.templateCode = code;
        template.customFetchParams = new JSONObject().put("level", level);
        return template;
    }

    /**
     * Builds host settings that point at the in-process server with the given templates.
     */
    private static TDSettings host(String appId, boolean enableLog, TDSettings.TDTemplate... templates) {
        TDSettings settings = new TDSettings();
        settings.appId = appId;
        settings.serverUrl = server.url();
        settings.enableLog = enableLog;
        settings.templates = templates;
        return settings;
    }

    private static void hostInit(TDSettings... settings) {
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("context", RuntimeEnvironment.getApplication());
        arguments.put("settings", Arrays.asList(settings));
        // Calls the plugin directly, without routing, with the context and settings list it reads.
        new RemoteConfigPlugin().onMethodCall(new MethodCall("init", arguments));
    }
}
