/*
 * Keeps per-app switches parsed from a system config JSON and answers whether the rcc_client or
 * the strategy_client features are stopped. loadLocalConfig runs at most once per app with any
 * entries: it parses the copy cached in PreferenceStore, then asks the server for a fresh copy.
 * The server answer is cached and parsed again when it arrives. All access to the shared entry
 * list goes through configLock, because the local parse and the network callback run on different
 * threads. An app whose cached content yields no entries, such as "{}", passes the early return
 * again and is reloaded and refetched on the next call.
 */
package cn.thinkingdata.remoteconfig.sysconfig;

import android.content.SharedPreferences;
import android.text.TextUtils;

import cn.thinkingdata.core.network.Request;
import cn.thinkingdata.core.network.TDNetResponse;
import cn.thinkingdata.core.network.TEHttpCallback;
import cn.thinkingdata.core.network.TEHttpClient;
import cn.thinkingdata.remoteconfig.utils.PreferenceStore;
import cn.thinkingdata.remoteconfig.utils.RemoteConfigLog;

import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SystemConfigManager {

    /**
     * volatile so the double-checked getInstance below never hands out a partly built instance.
     */
    private volatile static SystemConfigManager instance = null;

    // 多线程问题，解析本地静态文件和远程文件不在一个线程
    private final Object configLock = new Object();
    /**
     * At most one entry per app ID and config key, because parseSystemConfig removes the old one
     * before adding.
     */
    private final List<SystemConfig> systemConfigs;

    private SystemConfigManager() {
        systemConfigs = new ArrayList<>();
    }

    public static SystemConfigManager getInstance() {
        if (instance == null) {
            synchronized (SystemConfigManager.class) {
                if (instance == null) {
                    instance = new SystemConfigManager();
                }
            }
        }
        return instance;
    }

    /**
     * Each top-level key whose value is an object becomes one entry; non-object values are
     * skipped. An entry replaces the one held for the same app and key, so a newer answer wins.
     */
    private void parseSystemConfig(String appId, String configContent) {
        try {
            // Malformed JSON throws here before any entry changes, so the current entries are
            // kept.
            JSONObject jsonObject = new JSONObject(configContent);
            Iterator<String> iterator = jsonObject.keys();
            while (iterator.hasNext()) {
                String configKey = iterator.next();
                JSONObject object = jsonObject.optJSONObject(configKey);
                if (object == null) {
                    continue;
                }
                SystemConfig systemConfig = new SystemConfig();
                systemConfig.appId = appId;
                systemConfig.configKey = configKey;

                // Missing "disabled" reads as false, leaving the feature enabled unless its
                // version is listed.
                systemConfig.disabled = object.optBoolean("disabled");
                JSONArray disabledVersionList = object.optJSONArray("disabled_version_list");

                if (disabledVersionList != null) {
                    systemConfig.disabledVersionList = new ArrayList<>();
                    for (int i = 0; i < disabledVersionList.length(); i++) {
                        // Non-string items are stored in their string form, so a number 1 becomes
                        // "1" and never matches "1.0.0".
                        String disabledVersion = disabledVersionList.optString(i);
                        systemConfig.disabledVersionList.add(disabledVersion);
                    }
                }
                // Removing the old entry and adding the new one inside a single lock means isStop
                // never sees both or neither.
                synchronized (configLock) {
                    Iterator<SystemConfig> held = systemConfigs.iterator();
                    while (held.hasNext()) {
                        SystemConfig config = held.next();
                        if (TextUtils.equals(appId, config.appId) && TextUtils.equals(configKey, config.configKey)) {
                            held.remove();
                        }
                    }
                    systemConfigs.add(systemConfig);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The entry matching app and key decides the result. A fully disabled entry stops every
     * version; otherwise only listed versions are stopped, and an absent list stops none.
     */
    private boolean isStop(String appId, String configName, String version) {
        // Example: {"rcc_client":{"disabled_version_list":["1.0.0"]}} makes isRCCStop true; with
        // no rcc_client entry the result is false.
        synchronized (configLock) {
            for (SystemConfig config : systemConfigs) {
                if (TextUtils.equals(appId, config.appId) &&
                        TextUtils.equals(configName, config.configKey)) {
                    if (config.disabled) {
                        return true;
                    }
                    return config.disabledVersionList != null && config.disabledVersionList.contains(version);
                }
            }
        }
        return false;
    }

    public void loadLocalConfig(String appId, String url) {
        if (isFindAppIdConfig(appId)) {
            return;
        }
        PreferenceStore store = PreferenceStore.getInstance();
        String keyName = "td_system_config_" + appId;
        // "{}" is used when preferences are unavailable or nothing is cached, which yields no
        // entries.
        String content = "{}";
        SharedPreferences preferences;
        if ((preferences = store.preferences) != null) {
            content = preferences.getString(keyName, content);
        }
        parseSystemConfig(appId, content);
        // 这里去远程获取最新配置
        loadRemoteSystemConfig(appId, url);
    }

    public boolean isFindAppIdConfig(String appId) {
        synchronized (configLock) {
            for (SystemConfig config : systemConfigs) {
                if (config == null) {
                    continue;
                }

                if (TextUtils.equals(config.appId, appId)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Fetches asynchronously; only the scheme, host and port of url are kept, and the path and
     * query are replaced by the config endpoint.
     */
    public void loadRemoteSystemConfig(final String appId, String url) {
        if (url == null) {
            return;
        }
        try {
            URL url2 = new URL(url);
            // getPort returns -1 when the URL has no explicit port, so the ":port" part is left
            // out.
            String hostUrl = url2.getProtocol() + "://" + url2.getHost() + (url2.getPort() > 0 ? ":" + url2.getPort() : "");
            TEHttpClient client = new TEHttpClient.Builder().build();
            // appId is appended without URL encoding.
            client.newCall(new Request.Builder().url(hostUrl + "/v1/remote-config/config?appid=" + appId).get().build()).enqueue(new TEHttpCallback() {
                @Override
                public void onSuccess(TDNetResponse teNetResponse) {
                    if (teNetResponse != null) {
                        String responseData = teNetResponse.responseData;
                        RemoteConfigLog.logInfo("Get system config success : " + responseData);
                        // Cached under the same key loadLocalConfig reads, so a later process
                        // starts from this answer.
                        PreferenceStore.getInstance().putString("td_system_config_" + appId, responseData);
                        parseSystemConfig(appId, responseData);
                    }
                }

                // On failure the current entries and cache stay as they are.
                @Override
                public void onFailure(int code, String msg) {
                }
            });
        } catch (Exception ignored) {

        }
    }

    /**
     * rcc_client is always checked against version "1.0.0", so either its disabled flag or a list
     * containing "1.0.0" stops it.
     */
    public boolean isRCCStop(String appId) {
        return isStop(appId, "rcc_client", "1.0.0");
    }

    /**
     * Stopping rcc_client stops strategy too; otherwise only a strategy_client entry that is
     * disabled or lists this version stops it.
     */
    public boolean isStrategyStop(String appId, String version) {
        if (isRCCStop(appId)) {
            return true;
        }

        return isStop(appId, "strategy_client", version);
    }

}
