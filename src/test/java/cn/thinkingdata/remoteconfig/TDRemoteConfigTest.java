/*
 * Checks that init with a server URL fetches the "default" template and that each typed getter,
 * and getAll, returns the server's value.
 */
package cn.thinkingdata.remoteconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class TDRemoteConfigTest extends RemoteConfigTestBase {

    @Test
    public void initFetchesTheTemplateAndEachGetterReadsTheServersValue() throws Exception {
        String appId = app("init");
        // The latch is created before init, so the apply cannot finish before it is watched.
        CountDownLatch applied = applied(appId, "default");
        TDRemoteConfig.init(RuntimeEnvironment.getApplication(), appId, server.url());
        await(applied);

        assertTrue(TDRemoteConfig.getBoolean("feature_on", appId, ""));
        assertEquals("Hello from the server", TDRemoteConfig.getString("welcome_text", appId, ""));
        assertEquals(5L, TDRemoteConfig.getLong("max_retries", appId, ""));
        assertEquals(0.75, TDRemoteConfig.getDouble("discount", appId, ""), 0);
        // The expected Date is parsed in the JVM's default time zone.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).parse("2026-12-24 20:00:00"),
                TDRemoteConfig.getDate("launch_date", appId, ""));
        assertEquals("blue", TDRemoteConfig.getJson("theme", appId, "").getString("color"));
        JSONObject all = TDRemoteConfig.getAll(appId, "");
        // The six keys read above make up the whole map.
        assertEquals(6, all.length());
    }
}
