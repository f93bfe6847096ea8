// Stand-in for the core library's analytics provider interface; the analytics host implements it.
package cn.thinkingdata.core.router.provider;

import android.util.Pair;

import java.util.Map;

public interface IAnalyticsProvider {
    String getLoginId(String appId);

    String getDistinctId(String appId);

    Map<String, Object> getAnalyticsProperties(String appId);

    /** first: the current time in milliseconds. */
    Pair<Long, ?> getCurrentTimeStamp();
}
