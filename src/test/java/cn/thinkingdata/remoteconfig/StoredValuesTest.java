/*
 * Checks how the typed getters pick a value. Defaults set in separate calls merge and reload from
 * storage with their Date intact. A remote value wins only while its template has not expired, the
 * key is present and its type matches the default's. Unknown apps or templates give empty or zero
 * values. It also checks that an answer marked for the next activation is stored but not used
 * until the template loads again.
 */
package cn.thinkingdata.remoteconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.thinkingdata.remoteconfig.core.RemoteConfigClient;
import cn.thinkingdata.remoteconfig.core.TemplateConfig;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class StoredValuesTest extends RemoteConfigTestBase {

    @Test
    public void defaultsMergeKeepTheirDatesAndSurviveAFreshLoad() throws Exception {
        String appId = app("defaults");
        TDRemoteConfig.init(RuntimeEnvironment.getApplication(), appId, server.url());
        // A Date default, used to show it comes back equal after a reload.
        Date since = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).parse("2025-01-02 03:04:05");
        TDRemoteConfig.setDefaultValues(new JSONObject().put("greeting", "hi").put("since", since), appId, "");
        // The second call adds ratio without dropping greeting or since.
        TDRemoteConfig.setDefaultValues(new JSONObject().put("ratio", 0.5), appId, "");

        // With the in-memory defaults cleared, the test expects the getters to rebuild them from
        // the stored JSON.
        RemoteConfigClient.getInstance(appId).store.getTemplate("default").defaultConfig = null;
        assertEquals("hi", TDRemoteConfig.getString("greeting", appId, ""));
        assertEquals(0.5, TDRemoteConfig.getDouble("ratio", appId, ""), 0);
        assertEquals(since, TDRemoteConfig.getDate("since", appId, ""));
    }

    @Test
    public void gettersTakeTheRemoteValueOnlyWhileValidPresentAndOfTheDefaultsType() throws Exception {
        String appId = app("reads");
        TemplateConfig template = initAndFetch(appId, "default", null).store.getTemplate("default");
        // Chosen against the server's values: welcome_text has an int default, feature_on false,
        // only_default exists only here, and the theme color is grey.
        TDRemoteConfig.setDefaultValues(new JSONObject().put("welcome_text", 7).put("feature_on", false)
                .put("only_default", "d").put("theme", new JSONObject().put("color", "grey")), appId, "");
        // The remote welcome_text is a string while the default is an int, so the default is
        // returned, as "7".
        assertEquals("7", TDRemoteConfig.getString("welcome_text", appId, ""));
        // The remote boolean matches the default's type, so the server's true wins.
        assertTrue(TDRemoteConfig.getBoolean("feature_on", appId, ""));
        assertEquals("d", TDRemoteConfig.getString("only_default", appId, ""));
        assertEquals("blue", TDRemoteConfig.getJson("theme", appId, "").getString("color"));
        // getAll is expected to return the remote welcome_text even though getString rejected it.
        JSONObject all = TDRemoteConfig.getAll(appId, "");
        assertEquals("Hello from the server", all.get("welcome_text"));
        assertEquals("d", all.get("only_default"));

        // expireTime is in seconds; one second in the past marks the remote values expired.
        template.expireTime = System.currentTimeMillis() / 1000 - 1;
        assertFalse(TDRemoteConfig.getBoolean("feature_on", appId, ""));
        assertEquals("grey", TDRemoteConfig.getJson("theme", appId, "").getString("color"));
        // max_retries has no default, so after expiry getLong gives 0 and getAll lacks the key.
        assertEquals(0L, TDRemoteConfig.getLong("max_retries", appId, ""));
        assertFalse(TDRemoteConfig.getAll(appId, "").has("max_retries"));

        // An unknown template or app yields "", 0, the epoch Date and empty JSON.
        assertEquals("", TDRemoteConfig.getString("welcome_text", appId, "no-such-template"));
        assertEquals("", TDRemoteConfig.getString("welcome_text", "no-such-app", ""));
        assertEquals(0L, TDRemoteConfig.getLong("max_retries", "no-such-app", ""));
        assertEquals(new Date(0L), TDRemoteConfig.getDate("launch_date", "no-such-app", ""));
        assertEquals(0, TDRemoteConfig.getJson("theme", "no-such-app", "").length());
        assertEquals(0, TDRemoteConfig.getAll("no-such-app", "").length());
    }

    @Test
    public void anAnswerNotForImmediateUseWaitsForTheNextLoadAndExpiresIn12Hours() throws Exception {
        String appId = app("next");
        JSONObject app = new JSONObject(server.apps.get(appId).toString());
        // Marks the template's answer for next activation, on a copy of the shared demo data.
        app.getJSONObject("templates").getJSONObject("default").put("templateInfo", new JSONObject().put("activationStrategy", "next"));
        server.apps.put(appId, app);
        TDRemoteConfig.init(RuntimeEnvironment.getApplication(), appId, server.url());
        TemplateConfig template = RemoteConfigClient.getInstance(appId).store.getTemplate("default");
        // Waits until the template's storage entry 1002 holds more than the empty "{}".
        until(() -> template.storage != null && !"{}".equals(template.storage.get(1002)));
        // Worked number: 12 h = 43,200 s past now, within 5 s.
        assertEquals(System.currentTimeMillis() / 1000 + 12 * 60 * 60, template.expireTime, 5);
        // The stored answer is not in use yet, so the getter gives "".
        assertEquals("", TDRemoteConfig.getString("welcome_text", appId, ""));

        // With remoteConfig cleared, the test expects the getter to load the stored answer.
        template.remoteConfig = null;
        assertEquals("Hello from the server", TDRemoteConfig.getString("welcome_text", appId, ""));
    }
}
