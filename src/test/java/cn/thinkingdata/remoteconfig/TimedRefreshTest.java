/*
 * Sends messages straight to the TimerScheduler singleton's handler instead of waiting for real
 * timers. Message 1 should fetch only templates whose expireTime has passed and tell the
 * observers. Message 2 should fetch a DEBUG-mode template on every tick. A third forced fetch
 * within a minute should be refused, and message 3 should retry it 60 seconds later. Each result
 * is read from the test server's request log for the app.
 */
package cn.thinkingdata.remoteconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import cn.thinkingdata.remoteconfig.core.RemoteConfigClient;
import cn.thinkingdata.remoteconfig.core.TemplateConfig;
import cn.thinkingdata.remoteconfig.task.ConfigEntry;
import cn.thinkingdata.remoteconfig.task.ConfigRefreshTask;
import cn.thinkingdata.remoteconfig.task.TimerScheduler;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;

public class TimedRefreshTest extends RemoteConfigTestBase {

    @Test
    public void theRefreshTimerFetchesExpiredTemplatesAndTellsTheObservers() throws Exception {
        String appId = app("refresh");
        RemoteConfigClient client = initAndFetch(appId, "default", null);
        TemplateConfig template = client.store.getTemplate("default");
        // Created before any tick, so the expiry notice cannot be missed.
        CountDownLatch expired = observed(appId, "default", true);
        TimerScheduler.TimerHandler handler = TimerScheduler.getInstance().handler;

        // not expired: the tick fetches nothing
        handler.sendEmptyMessage(1);
        // The pause gives a wrongly sent fetch time to reach the server; the one request is the
        // fetch made at init.
        Thread.sleep(1000);
        assertEquals(1, requests(appId).size());

        // expireTime is in seconds; one second in the past makes the template due on the next
        // tick.
        template.expireTime = System.currentTimeMillis() / 1000 - 1;
        CountDownLatch applied = applied(appId, "default");
        handler.sendEmptyMessage(1);
        await(expired);
        await(applied);
        assertEquals(2, requests(appId).size());
    }

    @Test
    public void theCheckTimerFetchesADebugTemplateOnEveryTick() throws Exception {
        String appId = app("debug");
        initAndFetch(appId, "promo", TDRemoteConfigSettings.TDRemoteConfigMode.DEBUG);
        // Starts at 2 because init made the first request; each tick adds one, so the count should
        // equal tick.
        for (int tick = 2; tick <= 3; tick++) {
            CountDownLatch applied = applied(appId, "promo");
            TimerScheduler.getInstance().handler.sendEmptyMessage(2);
            await(applied);
            assertEquals(tick, requests(appId).size());
        }
    }

    @Test
    public void aForcedFetchPastThreeInAMinuteIsRefusedAndSentAgainLater() throws Exception {
        // Waits out the last 15 seconds of a clock minute, so the burst below does not straddle a
        // minute boundary; at second 50 it sleeps until about second 0.
        while (System.currentTimeMillis() / 1000 % 60 > 45) {
            Thread.sleep(500);
        }
        String appId = app("throttle");
        TemplateConfig template = initAndFetch(appId, "default", null).store.getTemplate("default");
        ConfigRefreshTask forced = new ConfigRefreshTask(new ConfigEntry(appId, "default"));
        TimerScheduler.TimerHandler handler = TimerScheduler.getInstance().handler;
        forced.run();
        forced.run();
        // Three requests: the one from init plus the two forced runs.
        assertEquals(3, requests(appId).size());
        assertFalse(handler.hasMessages(3));
        forced.run();
        // The third forced run sends nothing and instead queues message 3.
        assertEquals(3, requests(appId).size());
        assertTrue(handler.hasMessages(3));

        // 60 s later message 3 tries the forced fetch again
        shadowOf(handler.getLooper()).idleFor(Duration.ofSeconds(60));
        // Polls the template's fetchCount rather than the request log.
        until(() -> template.fetchCount == 5);
    }
}
