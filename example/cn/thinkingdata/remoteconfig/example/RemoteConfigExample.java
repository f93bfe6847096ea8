/*
 * Runs as a Robolectric test that starts the remote config module for the app id "demo-app", using
 * the server URL from the remoteconfig.server system property. It then waits for the first
 * successful apply and prints typed values and the whole merged config. An observer registered
 * before init counts down a one-shot latch, so the wait ends on the first apply notice for any app
 * or template. If no notice comes within 30 seconds it still prints whatever the getters return at
 * that point.
 */
package cn.thinkingdata.remoteconfig.example;

import cn.thinkingdata.remoteconfig.TDRemoteConfig;
import cn.thinkingdata.remoteconfig.receiver.TDRemoteConfigObservable;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The module's example, with Robolectric as its Android host: fetches the demo app's template from
 * the server at the setting remoteconfig.server and prints its values. See README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteConfigExample {

    @Test
    public void run() throws Exception {
        String serverUrl = System.getProperty("remoteconfig.server");
        CountDownLatch fetched = new CountDownLatch(1);
        // Registered before init so that an apply happening right after init cannot be missed.
        TDRemoteConfigObservable.getInstance().registerObserver(new TDRemoteConfigObservable.Observer() {
            @Override
            public void onConfigApplySuccess(String appId, String templateCode, String userId) {
                fetched.countDown();
            }

            @Override
            public void onConfigExpired(String appId, String templateCode, String userId) {
            }
        });

        TDRemoteConfig.init(RuntimeEnvironment.getApplication(), "demo-app", serverUrl);
        TDRemoteConfig.setDefaultValues(new JSONObject().put("feature_on", false).put("night_mode", true));
        TDRemoteConfig.setCustomFetchParams(new JSONObject().put("channel", "example"));
        // await returns false on timeout instead of throwing, so the example goes on to print the
        // values it has.
        if (!fetched.await(30, TimeUnit.SECONDS)) {
            System.out.println("No answer from " + serverUrl + ": the defaults are shown");
        }

        System.out.println("feature_on   = " + TDRemoteConfig.getBoolean("feature_on"));
        System.out.println("welcome_text = " + TDRemoteConfig.getString("welcome_text"));
        System.out.println("max_retries  = " + TDRemoteConfig.getLong("max_retries"));
        System.out.println("discount     = " + TDRemoteConfig.getDouble("discount"));
        System.out.println("launch_date  = " + TDRemoteConfig.getDate("launch_date"));
        System.out.println("theme        = " + TDRemoteConfig.getJson("theme"));
        System.out.println("all          = " + TDRemoteConfig.getAll().toString(2));
    }
}
