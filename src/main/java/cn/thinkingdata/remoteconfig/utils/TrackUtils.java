/*
 * Thin wrappers over the TRouter service router: they look up the analytics provider for time and
 * properties, and send internal tracking events through the router. Every call resolves its route
 * afresh; nothing is cached.
 */
package cn.thinkingdata.remoteconfig.utils;

import cn.thinkingdata.core.router.TRouter;
import cn.thinkingdata.core.router.provider.IAnalyticsProvider;

import org.json.JSONObject;

public final class TrackUtils {

    /**
     * Returns null when the route has no provider or the lookup throws.
     */
    public static IAnalyticsProvider getAnalyticsProvider() {
        IAnalyticsProvider analyticsProvider;
        try {
            analyticsProvider = (IAnalyticsProvider) TRouter.getInstance()
                    .build("/thinkingdata/provider/analytic")
                    .navigation();
        } catch (Exception e) {
            analyticsProvider = null;
        }
        return analyticsProvider;
    }

    /**
     * Prefers the provider's timestamp, the first element of its pair, and falls back to the
     * device clock when no provider is registered; unlike getAnalyticsProvider, a throwing lookup
     * is not caught here.
     */
    public static long currentTimeMillis() {
        IAnalyticsProvider provider = (IAnalyticsProvider) TRouter.getInstance()
                .build("/thinkingdata/provider/analytic")
                .navigation();
        if (provider != null) {
            return (Long) provider.getCurrentTimeStamp().first;
        }
        return System.currentTimeMillis();
    }

    /**
     * Tracks a debug event recording a failed pull with its failure code; any exception while
     * building or sending is ignored.
     */
    public static void reportPullResult(String appId, int failCode) {
        try {
            JSONObject properties = new JSONObject();
            JSONObject innerProperties = new JSONObject();
            innerProperties.put("business_type", "1");
            innerProperties.put("is_pull_success", false);
            innerProperties.put("pull_fail_code", failCode);
            properties.put("#rcc_pull_result", innerProperties);
            TRouter.getInstance()
                    .build("/thinkingdata/analytic")
                    .withAction("track")
                    .withString("eventName", "te_ops_client_debug_test")
                    .withString("appId", appId)
                    .withInt("from", 3)
                    .withObject("properties", properties)
                    .withInt("trackDebugType", 2)
                    .navigation();
        } catch (Exception ignored) {
        }
    }

    /**
     * Tracks a risk event for the app, sent by parseResponse on a signature mismatch; failures are
     * ignored.
     */
    public static void reportRiskRecord(String appId) {
        try {
            JSONObject properties = new JSONObject();
            properties.put("#ops_risk_type", "1");
            TRouter.getInstance()
                    .build("/thinkingdata/analytic")
                    .withAction("track")
                    .withString("eventName", "te_ops_client_risk_record")
                    .withString("appId", appId)
                    .withInt("from", 3)
                    .withObject("properties", properties)
                    .navigation();
        } catch (Exception ignored) {
        }
    }
}
