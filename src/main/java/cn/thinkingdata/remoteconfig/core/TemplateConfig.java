/*
 * Holds one template's default and remote configuration, its storage, and its fetch-throttling
 * state. ensureStorage creates storage lazily and must run before loadLocalConfig, which fills
 * defaultConfig and remoteConfig once from stored JSON under keys 1008 and 1002. applyRemoteConfig
 * persists a fetched response with its computed expiry; for the "immediately" strategy it also
 * swaps in the new remote map under applyLock and notifies observers. incrementFetchCount and
 * isFetchTooFrequent cap non-debug fetches per wall-clock minute, and switchToNormal moves a debug
 * template onto the normal refresh schedule.
 */
package cn.thinkingdata.remoteconfig.core;

import android.content.Context;
import android.os.Message;
import android.text.TextUtils;

import cn.thinkingdata.remoteconfig.TDRemoteConfigSettings;
import cn.thinkingdata.remoteconfig.model.ConfigResponse;
import cn.thinkingdata.remoteconfig.receiver.TDRemoteConfigObservable;
import cn.thinkingdata.remoteconfig.sharedprefs.RemoteConfigStoragePlugin;
import cn.thinkingdata.remoteconfig.task.ConfigEntry;
import cn.thinkingdata.remoteconfig.task.TimerScheduler;
import cn.thinkingdata.remoteconfig.utils.JsonUtils;
import cn.thinkingdata.remoteconfig.utils.RemoteConfigLog;
import cn.thinkingdata.remoteconfig.utils.TrackUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public final class TemplateConfig {

    public final ConfigGroup store;
    public final Context context;
    public final TDRemoteConfigSettings settings;
    /**
     * Counts attempts against lastFetchMinute; a successful apply in a new minute resets it to 1.
     */
    public int fetchCount = 0;
    public long lastFetchTime = 0;
    /**
     * Volatile so the double-checked creation in ensureStorage publishes a fully built plugin.
     */
    public volatile RemoteConfigStoragePlugin storage;
    public final Object lock = new Object();
    public final HashMap<String, String> customFetchParams = new HashMap<>();
    public String activationStrategy;
    /**
     * Absolute expiry in epoch seconds; 0 makes isValid false unless the strategy is "next".
     */
    public long expireTime;
    public String baseUrl;
    public JSONObject defaultConfig;
    public long lastFetchMinute;
    /**
     * Static, so once any template has reported a failure, no TemplateConfig reports again.
     */
    public static boolean reported = false;

    public TemplateConfig(Context context, TDRemoteConfigSettings settings, ConfigGroup group) {
        this.context = context;
        this.settings = settings;
        this.store = group;
    }

    public void ensureStorage() {
        if (storage == null) {
            synchronized (lock) {
                if (storage == null) {
                    storage = new RemoteConfigStoragePlugin(context, settings.appId, settings.templateCode);
                }
            }
        }
    }

    public void loadLocalConfig() {
        // Each map is built only while it is null, so later calls reuse it even if storage
        // changes; a string that fails to parse leaves the map empty.
        if (defaultConfig == null) {
            this.defaultConfig = new JSONObject();
            String jsonStr = (String) this.storage.get(1008);
            try {
                JSONObject result = new JSONObject(jsonStr);
                JSONObject configJson = result.optJSONObject("config");
                JSONObject typeJson = result.optJSONObject("type");
                // Date-typed fields are converted according to the type map before merging.
                JsonUtils.parseDateFields(configJson, typeJson);
                if (configJson != null) {
                    JsonUtils.mergeJson(configJson, defaultConfig);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (remoteConfig == null) {
            remoteConfig = new JSONObject();
            String cfg = (String) storage.get(1002);
            try {
                JSONObject result = new JSONObject(cfg);
                JSONObject configJson = result.optJSONObject("config");
                JSONObject typeJson = result.optJSONObject("type");
                // The stored "expirationPeriod" is the absolute expiry written by
                // applyRemoteConfig, so it restores expireTime directly.
                expireTime = result.optLong("expirationPeriod");
                JsonUtils.parseDateFields(configJson, typeJson);
                if (configJson != null) {
                    JsonUtils.mergeJson(configJson, remoteConfig);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public boolean isValid() {
        // Under the "next" strategy the config counts as valid regardless of expiry.
        if (TextUtils.equals(activationStrategy, "next")) {
            return true;
        }
        long currentTime = System.currentTimeMillis() / 1000;
        boolean expired = currentTime > expireTime;
        if (expired) {
            RemoteConfigLog.logInfo("remote config is expired");
        }
        // Example: expireTime 0 gives false; expireTime 1000 gives true at 999 and false at 1001.
        return !(expireTime == 0 || expired);
    }

    public boolean isSameType(String key) {
        Object defaultValue = defaultConfig.opt(key);
        Object remoteValue = remoteConfig.opt(key);
        // A key missing from the defaults accepts any remote value, but a default with no remote
        // value fails. Types are compared by runtime class name, so Integer against Long counts as
        // different.
        if (defaultValue == null) {
            return true;
        } else if (remoteValue == null) {
            return false;
        } else {
            boolean isSameType = TextUtils.equals(defaultValue.getClass().getName(), remoteValue.getClass().getName());
            if (!isSameType) {
                RemoteConfigLog.logInfo(String.format("the types of local data and remote data are different , key = %s"
                        , key));
            }
            return isSameType;
        }
    }

    /**
     * 远程配置存储字典
     */
    public JSONObject remoteConfig;
    public final Object applyLock = new Object();

    public String getTemplateCode() {
        // The "default" template is sent as an empty template_code header.
        if (TextUtils.equals(settings.templateCode, "default")) {
            return "";
        } else {
            return settings.templateCode;
        }
    }

    public HashMap<String, String> getCustomFetchParams() {
        return customFetchParams;
    }

    public void updateBaseUrl() {
        try {
            URL url = new URL(settings.serverUrl);
            baseUrl = url.getProtocol() + "://" + url.getHost() + ((url.getPort() > 0) ? (":" + url.getPort()) : "");
            if (settings.mode == TDRemoteConfigSettings.TDRemoteConfigMode.DEBUG) {
                baseUrl = baseUrl + "/v1/remote-config/debug";
            } else {
                baseUrl = baseUrl + "/v1/remote-config/get";
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    public void applyRemoteConfig(ConfigResponse response) {
        if (response.data != null) {
            boolean isDebugMode = settings.mode == TDRemoteConfigSettings.TDRemoteConfigMode.DEBUG;
            if (isDebugMode) {
                // 在Debug模式下不更新请求参数状态
            } else {
                // Outside debug mode, a new minute resets fetchCount to 1, counting the request
                // just completed, and a repeat minute keeps the count. isFetchTooFrequent then
                // compares against the stored minute.
                long minute = System.currentTimeMillis() / 1000 / 60;
                // 判断当前时间与最近一笔请求时间是否为同一分钟
                if (minute != lastFetchMinute) {
                    //跨分钟，重置计数
                    fetchCount = 1;
                }
                lastFetchMinute = minute;
                lastFetchTime = System.currentTimeMillis();
            }
            JSONObject configJson = response.data.optJSONObject("config");
            JSONObject typeJson = response.data.optJSONObject("type");
            JSONObject templateInfo = response.data.optJSONObject("templateInfo");
            long expirationPeriod = 0;
            if (templateInfo != null) {
                activationStrategy = templateInfo.optString("activationStrategy");
                expirationPeriod = templateInfo.optLong("expirationPeriod");
            }
            // A missing or non-positive period falls back to 43200 seconds.
            if (expirationPeriod <= 0) {
                // 默认12小时
                expirationPeriod = 12 * 60 * 60;
            }
            expireTime = System.currentTimeMillis() / 1000 + expirationPeriod;
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("config", configJson);
                jsonObject.put("type", typeJson);
                // Saves the absolute expiry, not the period, which loadLocalConfig reads back as
                // expireTime.
                jsonObject.put("expirationPeriod", expireTime);
                storage.save(1002, jsonObject.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // For other strategies only the persisted copy changes. loadLocalConfig reads that
            // copy only while remoteConfig is null, as in a newly created TemplateConfig.
            if (TextUtils.equals(activationStrategy, "immediately")) {
                JsonUtils.parseDateFields(configJson, typeJson);
                synchronized (applyLock) {
                    // The map is rebuilt inside applyLock, which getBoolean also holds while
                    // reading.
                    remoteConfig = new JSONObject();
                    try {
                        if (configJson != null) {
                            JsonUtils.mergeJson(configJson, remoteConfig);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Observers are notified only for immediate activation.
                TDRemoteConfigObservable.getInstance().notifyOnConfigApplySuccess(settings.appId, settings.templateCode, store.userId);
            }
        }
    }

    public void incrementFetchCount() {
        boolean isDebugMode = settings.mode == TDRemoteConfigSettings.TDRemoteConfigMode.DEBUG;
        // Debug fetches are never counted.
        if (isDebugMode) {
            return;
        }
        fetchCount++;
    }

    public boolean isFetchTooFrequent() {
        boolean isDebugFetchRemote = settings.mode == TDRemoteConfigSettings.TDRemoteConfigMode.DEBUG;

        if (isDebugFetchRemote) {
            return false;
        }
        boolean result = false;
        long minute = System.currentTimeMillis() / 1000 / 60;
        // Throttling applies only within the minute of the last successful apply. Example: after
        // an apply sets the count to 1, the next two forced requests make it 2 and 3 and pass, and
        // the third makes 4 and is throttled.
        if (minute == lastFetchMinute) {
            result = fetchCount > 3;
            if (result) {
                RemoteConfigLog.logInfo("fetch config too frequently , try again 60s later");
                // 延时60s重新拉取配置
                TimerScheduler scheduler = TimerScheduler.getInstance();
                ConfigEntry configEntry = new ConfigEntry(settings.appId, settings.templateCode);
                Message message = Message.obtain();
                message.what = 3;
                message.obj = configEntry;
                // Each throttled call posts another what = 3 message for this entry, delayed 60
                // seconds.
                scheduler.handler.sendMessageDelayed(message, 60 * 1000);
            }
        }
        return result;
    }

    public void switchToNormal() {
        boolean isDebugMode = settings.mode == TDRemoteConfigSettings.TDRemoteConfigMode.DEBUG;
        if (isDebugMode) {
            // Only a template in debug mode changes, and the mode change is made on the shared
            // settings object.
            settings.mode = TDRemoteConfigSettings.TDRemoteConfigMode.NORMAL;
            updateBaseUrl();
            TimerScheduler scheduler = TimerScheduler.getInstance();
            ConfigEntry configEntry = new ConfigEntry(settings.appId, settings.templateCode);
            // Drops the debug check entry, and message 2 is cancelled once no check entries
            // remain.
            scheduler.checkEntries.remove(configEntry);
            if (scheduler.checkEntries.size() == 0) {
                scheduler.handler.removeMessages(2);
            }
            // Adds a non-forced refresh entry once, and starts message 1 in 30 seconds unless one
            // is already pending.
            if (!scheduler.refreshEntries.contains(configEntry)) {
                configEntry.force = false;
                scheduler.refreshEntries.add(configEntry);
                if (!scheduler.handler.hasMessages(1)) {
                    scheduler.handler.sendEmptyMessageDelayed(1, 30 * 1000);
                }
            }
        }
    }

    public void reportFailure(int code) {
        boolean isDebugMode = settings.mode == TDRemoteConfigSettings.TDRemoteConfigMode.DEBUG;
        // Reports only in debug mode, and at most once across all templates because reported is
        // static.
        if (!isDebugMode) {
            return;
        }
        if (reported) {
            return;
        }
        reported = true;
        TrackUtils.reportPullResult(settings.appId, code);
    }
}
