/*
 * Checks that starting an activity refetches a template only when its last fetch is old enough.
 * With the fetch time moved back five hours, no new request reaches the server. Moved back seven
 * hours, a second request arrives and is applied.
 */
package cn.thinkingdata.remoteconfig;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import cn.thinkingdata.remoteconfig.core.RemoteConfigClient;
import cn.thinkingdata.remoteconfig.core.TemplateConfig;

import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ActivityStartRefreshTest extends RemoteConfigTestBase {

    @Test
    public void anActivityStartFetchesTemplatesLastFetchedOverSixHoursAgo() throws Exception {
        String appId = app("activity");
        RemoteConfigClient client = initAndFetch(appId, "default", null);
        TemplateConfig template = client.store.getTemplate("default");

        template.lastFetchTime = System.currentTimeMillis() - 5 * 60 * 60 * 1000L;
        Robolectric.buildActivity(Activity.class).setup();
        // No apply notice is expected here, so the test can only wait a fixed second before
        // checking that no request went out.
        Thread.sleep(1000);
        assertEquals(1, requests(appId).size());

        template.lastFetchTime = System.currentTimeMillis() - 7 * 60 * 60 * 1000L;
        CountDownLatch applied = applied(appId, "default");
        Robolectric.buildActivity(Activity.class).setup();
        await(applied);
        assertEquals(2, requests(appId).size());
    }
}
