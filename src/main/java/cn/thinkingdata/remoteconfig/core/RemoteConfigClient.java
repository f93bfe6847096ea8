/*
 * Fetches remote configuration templates over HTTP for one app id and answers typed lookups from
 * the result. Clients live in a static map keyed by app id, and getInstance falls back to
 * defaultAppId when the id is empty. fetchConfig builds request parameters from the stored user
 * identity. requestConfig then posts a signed request, applies a successful response to the
 * matching TemplateConfig, and maps error codes to stopping, retrying, leaving debug mode or
 * ignoring. While the network is down, template codes are queued in pendingTemplates, and
 * getBoolean reads the remote value when the template is valid and type-compatible, otherwise the
 * default.
 */
package cn.thinkingdata.remoteconfig.core;

import android.content.Context;
import android.text.TextUtils;

import cn.thinkingdata.core.network.Request;
import cn.thinkingdata.core.network.TEHttpClient;
import cn.thinkingdata.core.preset.TDPresetModel;
import cn.thinkingdata.core.receiver.TDAnalyticsObservable;
import cn.thinkingdata.core.receiver.TDNetWorkObservable;
import cn.thinkingdata.core.utils.NetWorkUtils;
import cn.thinkingdata.remoteconfig.TDRemoteConfigSettings;
import cn.thinkingdata.remoteconfig.model.ConfigResponse;
import cn.thinkingdata.remoteconfig.receiver.RemoteConfigObserver;
import cn.thinkingdata.remoteconfig.sysconfig.SystemConfigManager;
import cn.thinkingdata.remoteconfig.task.ThreadPoolManager;
import cn.thinkingdata.remoteconfig.task.TimerScheduler;
import cn.thinkingdata.remoteconfig.user.UserRecord;
import cn.thinkingdata.remoteconfig.utils.RemoteConfigLog;
import cn.thinkingdata.remoteconfig.utils.RemoteConfigUtils;
import cn.thinkingdata.remoteconfig.utils.TrackUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public final class RemoteConfigClient {
    /**
     * Registry of clients by app id; getInstance synchronizes on this map while reading it.
     */
    public static final HashMap<String, RemoteConfigClient> instances = new HashMap<>();
    public static String defaultAppId;
    public final Context context;
    public final ConfigGroup store;
    /**
     * Template codes that could not be fetched because no network was available; writers
     * synchronize on the list itself.
     */
    public final ArrayList<String> pendingTemplates;
    public boolean networkObserved = false;

    static {
        // Registers one analytics observer when the class is first loaded, before any client
        // exists.
        TDAnalyticsObservable.getInstance().registerObserver(new RemoteConfigObserver());
    }

    public RemoteConfigClient(Context context, TDRemoteConfigSettings remoteConfigSettings) {
        // Keeps the application context so that the caller's shorter-lived context is not
        // retained.
        this.context = context.getApplicationContext();
        this.store = new ConfigGroup(this.context, remoteConfigSettings);
        this.pendingTemplates = new ArrayList<>();
    }

    public static RemoteConfigClient getInstance(String appId) {
        synchronized (instances) {
            // A null or empty appId selects the entry for defaultAppId; the result is null when no
            // client is registered under the chosen id.
            if (!TextUtils.isEmpty(appId)) {
                return instances.get(appId);
            } else {
                return instances.get(defaultAppId);
            }
        }
    }

    public static void observeNetwork(final RemoteConfigClient instance) {
        // After the first call the flag makes repeat calls for the same client do nothing, so only
        // one network callback is added.
        if (!instance.networkObserved) {
            instance.networkObserved = true;
            TDNetWorkObservable tdNetWorkObservable = TDNetWorkObservable.getInstance(instance.context);
            NetworkCallback networkStateObserver = new NetworkCallback(instance);
            tdNetWorkObservable.addNetWorkObserver(networkStateObserver);
        }
    }

    /**
     * 在线程池中执行待拉取的配置任务
     */
    public static void schedulePendingFetch(final RemoteConfigClient instance) {
        ThreadPoolManager.getInstance().execute(new PendingFetchTask(instance));
    }

    /**
     * 获取模版配置
     *
     * @param templateCode 模版标识符
     * @param retry        重试次数
     * @param force        是否限制拉取频率
     */
    public void fetchConfig(String templateCode, int retry, boolean force) {
        // The whole fetch is skipped while the system config marks remote config stopped for this
        // app.
        if (SystemConfigManager.getInstance().isRCCStop(store.appId)) {
            return;
        }
        String loginId = store.getLoginId();
        String distinctId = store.getDistinctId();
        String userId = store.userId;
        // Key 1007 holds an expiry in epoch seconds, with -1 meaning unset. Once it has passed,
        // keys 1006 and 1007 are reset to -1 and -1 goes into the UserRecord. Otherwise the value
        // under 1006 is used. Example: 1007 = 1000 and now = 1001 clears both keys.
        Long expired = (Long) store.storage.get(1007);
        // userId未设置过有效期则赋值-1，已过有效期则清空用户信息
        if (expired == -1) {
            expired = -1L;
        } else {
            long current = System.currentTimeMillis() / 1000;
            if (current > expired) {
                store.storage.save(1006, -1L);
                store.storage.save(1007, -1L);
                expired = -1L;
                RemoteConfigLog.logInfo("local userId has expired and has been cleared");
            } else {
                expired = (Long) store.storage.get(1006);
            }
        }
        UserRecord userRecord = new UserRecord(loginId, distinctId, userId, expired);
        JSONObject params = RemoteConfigUtils.buildRequestParams(context, store.appId, store.getTemplate(templateCode), userRecord);
        requestConfig(templateCode, retry, params, force);
    }

    public void requestConfig(String templateCode, int retry, JSONObject params, boolean force) {
        // Without a network the code is queued and the method returns before the fetch counter is
        // touched.
        if (!NetWorkUtils.isNetWorkAvailable(context)) {
            synchronized (pendingTemplates) {
                pendingTemplates.add(templateCode);
            }
            return;
        }
        TemplateConfig templateConfig = store.getTemplate(templateCode);
        // An unknown template code sends nothing.
        if (templateConfig != null) {
            // 更新本地请求数据，用于控制拉取频率
            templateConfig.incrementFetchCount();
            // 此处添加强制限制，避免后续拉取频繁
            if (force && templateConfig.isFetchTooFrequent()) {
                return;
            }
            try {
                TEHttpClient httpClient = new TEHttpClient.Builder().readTimeout(30 * 1000).connectTimeout(30 * 1000).build();
                String jsonBody = params.toString();
                long timeStamp = TrackUtils.currentTimeMillis();
                // The signature covers this timestamp and the exact body string, and the same
                // timestamp goes into the header, so both must come from this one value.
                String signCode = RemoteConfigUtils.calculateSign(timeStamp + "", jsonBody);
                RemoteConfigLog.logInfo(String.format("fetch config start with appId = %s，template = %s，params = %s", store.getAppId(), templateCode, params.toString(4)));
                Request request = new Request.Builder().
                        url(store.getTemplateUrl(templateCode)).
                        addHeader("sign", signCode).
                        addHeader("Content-Type", "application/json").
                        addHeader("Connection", "close").
                        addHeader("device_id", TDPresetModel.getInstance(context).getDeviceId()).
                        addHeader("template_code", templateConfig.getTemplateCode()).
                        addHeader("timestamp", timeStamp + "").
                        addHeader("appid", store.getAppId()).
                        post(jsonBody).

                        build();
                // Blocks the calling thread until the response arrives and is parsed.
                ConfigResponse configResponse = RemoteConfigUtils.parseResponse(httpClient.newCall(request).execute(), store.getAppId());
                // A zero code means success; any other value is an error code.
                if (configResponse.code == 0) {
                    // 获取远程配置成功
                    RemoteConfigLog.logInfo(String.format("get remote config success = %s", configResponse.data.toString(4)));
                    // 应用新配置
                    store.saveUserIdentity(configResponse);
                    // The user identity from the response is stored before the template applies
                    // the new config.
                    templateConfig.applyRemoteConfig(configResponse);
                } else {
                    // 远程配置接口返回错误码
                    RemoteConfigLog.logError(String.format("get remote config fail with reason %s", configResponse.msg));
                    int code = configResponse.code;
                    // Error ranges: -1 to -99 report and stop scheduled refresh; -100 to -200 and
                    // -201 retry; -202 and -203 leave debug mode; 500 to 599 and -10001 or -10002
                    // are ignored; anything else stops refresh.
                    if (code < 0 && code > -100) {
                        // 业务错误码需要上报事件
                        templateConfig.reportFailure(code);
                        // 终止拉取动作
                        TimerScheduler.getInstance().removeEntry(store.getAppId(), templateCode);
                    } else if (code <= -100 && code >= -200 || code == -201) {
                        // 需要重试
                        if (retry - 1 > 0) {
                            // With retry = 3 this sends up to three requests, passing 2 and then
                            // 1; at 1, retry - 1 is 0 and recursion stops. Each pass recomputes
                            // the timestamp and signature, and each pass counts toward throttling.
                            RemoteConfigLog.logInfo("retry fetch after 3 seconds");
                            Thread.sleep(3 * 1000);
                            requestConfig(templateCode, retry - 1, params, force);
                        }
                    } else if (code == -202 || code == -203) {
                        // 切换至正常模式
                        templateConfig.switchToNormal();
                    } else if (code >= 500 && code < 600) {
                        // 服务器内部错误，不做处理

                    } else if (code == -10001 || code == -10002) {
                        // 网络、接口错误，不做处理
                        return;
                    } else {
                        // 其他错误，立即终止重试
                        TimerScheduler.getInstance().removeEntry(store.getAppId(), templateCode);
                    }
                }
            } catch (Exception e) {
                // Any failure, including an interruption during the retry sleep, is only logged.
                RemoteConfigLog.logException(e);
            }
        }
    }

    public boolean getBoolean(String key, String templateCode) {
        TemplateConfig template = store.getTemplate(templateCode);
        boolean result = false;
        // A null key or unknown template yields false.
        if (template != null && key != null) {
            // Storage must exist before loadLocalConfig reads from it.
            template.ensureStorage();
            // Holding applyLock keeps this read from interleaving with applyRemoteConfig replacing
            // remoteConfig.
            synchronized (template.applyLock) {
                template.loadLocalConfig();

                // The remote value is used only if the template is unexpired, the types match the
                // default and the key exists remotely. Otherwise optBoolean on the defaults
                // returns false for a missing key.
                if (template.isValid() && template.isSameType(key) && template.remoteConfig.has(key)) {
                    RemoteConfigLog.logInfo("use remote config");
                    result = template.remoteConfig.optBoolean(key);
                } else {
                    RemoteConfigLog.logInfo("use default config");
                    result = template.defaultConfig.optBoolean(key);
                }
            }
        }
        return result;
    }

}
