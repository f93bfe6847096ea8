/*
 * Checks the per-app system switch that the server sends under "system". A stopped app returns
 * empty strings, keeps none of the defaults it is given and sends no request on a fetch.
 * disabled_version_list decides which versions count as stopped. A switch already stored in
 * preferences takes effect at the next init, before any request. A fresh server answer overwrites
 * a stored switch and lifts it. All tests read one SystemConfigManager singleton, which keeps its
 * switches per app id.
 */
package cn.thinkingdata.remoteconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import cn.thinkingdata.remoteconfig.core.RemoteConfigClient;
import cn.thinkingdata.remoteconfig.sharedprefs.RemoteConfigStoragePlugin;
import cn.thinkingdata.remoteconfig.sysconfig.SystemConfigManager;
import cn.thinkingdata.remoteconfig.utils.PreferenceStore;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class SystemSwitchTest extends RemoteConfigTestBase {

    /**
     * One instance shared by every test here, so each check passes its own app id.
     */
    private static final SystemConfigManager switches = SystemConfigManager.getInstance();

    @Test
    public void aStoppedAppGivesEmptyValuesKeepsNoDefaultsAndFetchesNothing() throws Exception {
        String appId = app("stopped");
        // disabled is false, yet the test then waits for isRCCStop to turn true.
        String answer = "{\"rcc_client\":{\"disabled\":false,\"disabled_version_list\":[\"1.0.0\"]}}";
        // The app's current answer is parsed from its string form into a new JSONObject, so adding
        // "system" leaves the server's stored object untouched.
        server.apps.put(appId, new JSONObject(server.apps.get(appId).toString()).put("system", new JSONObject(answer)));
        TDRemoteConfig.init(RuntimeEnvironment.getApplication(), appId, server.url());
        until(() -> switches.isRCCStop(appId));
        // The answer string is stored verbatim under "td_system_config_" + appId, the key the
        // kept-switch test writes by hand.
        assertEquals(answer, PreferenceStore.getInstance().preferences.getString("td_system_config_" + appId, null));
        // The pause lets any request still under way land before counting, so the equality at the
        // end compares against a settled number.
        Thread.sleep(500);
        int fetched = requests(appId).size();

        TDRemoteConfig.setDefaultValues(new JSONObject().put("greeting", "hi"), appId, "");
        // The default "hi" just set is not returned; a stopped app gives the empty string.
        assertEquals("", TDRemoteConfig.getString("greeting", appId, ""));
        assertEquals("", TDRemoteConfig.getString("welcome_text", appId, ""));
        // The "default" template's store with id 1008 still reads "{}", so setDefaultValues wrote
        // nothing.
        assertEquals("{}", new RemoteConfigStoragePlugin(RuntimeEnvironment.getApplication(), appId, "default").get(1008));
        RemoteConfigClient.getInstance(appId).fetchConfig("default", 1, false);
        // Equal counts mean the fetch above sent nothing to the server.
        assertEquals(fetched, requests(appId).size());
    }

    @Test
    public void switchesFollowTheVersionListsAndTheKeptAnswerAppliesAtTheNextStart() throws Exception {
        String appId = app("switches");
        initAndFetch(appId, "default", null);
        until(() -> switches.isFindAppIdConfig(appId));
        assertFalse(switches.isRCCStop(appId));
        // Which versions are stopped comes from the test server's answer for this app: 0.9.0 is
        // expected stopped and 1.1.0 running.
        assertTrue(switches.isStrategyStop(appId, "0.9.0"));
        assertFalse(switches.isStrategyStop(appId, "1.1.0"));

        // Built from nanoTime, so nothing is stored or switched for this id yet.
        String next = "kept-" + System.nanoTime();
        // Written before init, so the only switch the client can see at start is this stored one.
        PreferenceStore.getInstance().putString("td_system_config_" + next, "{\"rcc_client\":{\"disabled\":true}}");
        TDRemoteConfig.init(RuntimeEnvironment.getApplication(), next, server.url());
        until(() -> switches.isRCCStop(next));
        // With the whole client disabled, a version that is running in the other app counts as
        // stopped as well.
        assertTrue(switches.isStrategyStop(next, "1.1.0"));
        Thread.sleep(500);
        // No request at all, even for the first template fetch, once the stored switch applies.
        assertTrue(requests(next).isEmpty());
    }

    @Test
    public void theServersAnswerReplacesAKeptSwitch() throws Exception {
        String appId = app("lifted");
        // Opens the same "td_remote_config_sp" file in private mode, which the test expects
        // PreferenceStore to read.
        SharedPreferences kept = RuntimeEnvironment.getApplication().getSharedPreferences("td_remote_config_sp", 0);
        // commit writes synchronously, so the stopped switch is on disk before init reads it.
        kept.edit().putString("td_system_config_" + appId, "{\"rcc_client\":{\"disabled\":true}}").commit();
        TDRemoteConfig.init(RuntimeEnvironment.getApplication(), appId, server.url());
        String answer = server.apps.getJSONObject(appId).getJSONObject("system").toString();
        // The stored string must first be replaced by the server's own answer.
        until(() -> answer.equals(kept.getString("td_system_config_" + appId, null)));
        // The switch lifts once that answer applies.
        until(() -> !switches.isRCCStop(appId));
    }
}
