/*
 * Routes SDK log messages to LogUtil under one tag with a fixed prefix; every method is silent
 * unless debugEnabled has been set to true.
 */
package cn.thinkingdata.remoteconfig.utils;

import cn.thinkingdata.core.utils.LogUtil;

public final class RemoteConfigLog {

    public static boolean debugEnabled = false;
    private static final String TAG = "TDRemoteConfigSDK";

    public static void logInfo(String msg) {
        if (debugEnabled) {
            LogUtil.i(TAG, "[ThinkingData] Info: " + msg);
        }
    }

    public static void logError(String msg) {
        if (debugEnabled) {
            LogUtil.e(TAG, "[ThinkingData] Error: " + msg);
        }
    }

    /**
     * Logs one fixed message and passes the exception itself for the details.
     */
    public static void logException(Exception e) {
        if (debugEnabled) {
            LogUtil.e(TAG, "[ThinkingData] Error: " + "get config fail with reason ", e);
        }
    }
}
