/*
 * Static entry point for remote configuration: init registers one RemoteConfigClient per app id
 * and one template per template code, then hands the setup work to InitTask on the shared thread
 * pool. The public methods resolve a client by app id and then a TemplateConfig through the
 * client's ConfigGroup, and they give up or return a typed fallback when either is missing. Reads
 * call ensureStorage, then reload local values and choose between remote and default config while
 * holding the template's applyLock. The short overloads pass an empty app id and template code,
 * and ConfigGroup maps an empty code to the "default" template.
 */
package cn.thinkingdata.remoteconfig;

import android.content.Context;
import android.text.TextUtils;

import cn.thinkingdata.remoteconfig.core.CustomParamsTask;
import cn.thinkingdata.remoteconfig.core.InitTask;
import cn.thinkingdata.remoteconfig.core.RemoteConfigClient;
import cn.thinkingdata.remoteconfig.core.TemplateConfig;
import cn.thinkingdata.remoteconfig.task.ThreadPoolManager;
import cn.thinkingdata.remoteconfig.utils.JsonUtils;
import cn.thinkingdata.remoteconfig.utils.RemoteConfigLog;
import cn.thinkingdata.remoteconfig.utils.RemoteConfigUtils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 远程配置功能 SDK 初始化
 */
public class TDRemoteConfig {

    /**
     * 是否打印日志
     */
    public static void enableLog(boolean enable) {
        // Process-wide switch read by RemoteConfigLog; it is not kept per app id.
        RemoteConfigLog.debugEnabled = enable;
    }

    /**
     * 初始化 SDK
     *
     * @param context   Context
     * @param appId     项目的 APP ID
     * @param serverUrl 项目的 URL
     */
    public static void init(Context context, String appId, String serverUrl) {
        // Only the app id and server URL are set here; templateCode and mode are left unset for
        // the settings overload to handle.
        TDRemoteConfigSettings config = new TDRemoteConfigSettings();
        config.appId = appId;
        config.serverUrl = serverUrl;
        init(context, config);
    }

    /**
     * 初始化 SDK
     */
    public static void init(Context context, TDRemoteConfigSettings config) {
        // Locking the shared instances map makes lookup, creation and registration of a client one
        // step, so two concurrent init calls for the same app id cannot both create a client.
        synchronized (RemoteConfigClient.instances) {
            // A null result from copySettings or a null context makes the call a silent no-op;
            // from here on config is the value copySettings returned.
            if ((config = RemoteConfigUtils.copySettings(config)) != null && context != null) {
                RemoteConfigClient instance = RemoteConfigClient.instances.get(config.appId);

                if (instance == null) {
                    instance = new RemoteConfigClient(context, config);

                    // 将第一个初始化的项目设置为实例缓存
                    if (TextUtils.isEmpty(RemoteConfigClient.defaultAppId)) {
                        RemoteConfigClient.defaultAppId = config.appId;
                    }

                    // The client is registered before InitTask runs, so other calls can find it
                    // while setup is still pending on the pool thread.
                    RemoteConfigClient.instances.put(config.appId, instance);
                    ThreadPoolManager.getInstance().execute(new InitTask(instance, config));
                } else {
                    // addTemplate returns false when this template code is already registered, so
                    // repeating init for the same app and template starts no second InitTask,
                    // while a new template code on an existing app gets its own InitTask.
                    if (instance.store.addTemplate(config)) {
                        ThreadPoolManager.getInstance().execute(new InitTask(instance, config));
                    }
                }
            }
        }
    }

    /**
     * 设置默认配置值
     *
     * @param properties 配置
     */
    public static void setDefaultValues(JSONObject properties) {
        setDefaultValues(properties, "", "");
    }

    /**
     * 设置默认配置值
     *
     * @param properties 配置
     */
    public static void setDefaultValues(JSONObject properties, String appId, String templateCode) {
        // A missing client or template drops the defaults without storing them; getTemplate also
        // returns null while RCC is stopped for the app.
        RemoteConfigClient client = RemoteConfigClient.getInstance(appId);
        if (client == null) {
            return;
        }
        TemplateConfig config = client.store.getTemplate(templateCode);

        if (config == null) {
            return;
        }

        // The merge, the log and the save all run under applyLock after loadLocalConfig, so
        // readers holding the same lock see either the old or the fully merged defaults.
        config.ensureStorage();
        try {
            synchronized (config.applyLock) {
                config.loadLocalConfig();
                // properties is the source and config.defaultConfig the target, so the passed keys
                // are added into the template's defaults that are logged and saved below.
                JsonUtils.mergeJson(properties, config.defaultConfig);
                // toString(4) can throw JSONException; in that case defaultConfig has already been
                // changed in memory but the save below is skipped.
                RemoteConfigLog.logInfo(String.format("set default params success , final result is %s", config.defaultConfig.toString(4)));
                // Date values are wrapped before serializing because a plain toString would turn
                // them into strings, and getDate only returns values that are real Date instances.
                JSONObject wrapped = JsonUtils.wrapDateFields(config.defaultConfig);
                config.storage.save(1008, wrapped.toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置获取配置参数
     *
     * @param customFetchParams 配置参数
     */
    public static void setCustomFetchParams(JSONObject customFetchParams) {
        setCustomFetchParams(customFetchParams, "", "");
    }

    /**
     * 设置获取配置参数
     *
     * @param customFetchParams 配置参数
     */
    public static void setCustomFetchParams(JSONObject customFetchParams, String appId, String templateCode) {
        // The params are merged later on the pool thread, so they are not yet in place when this
        // method returns.
        RemoteConfigClient client = RemoteConfigClient.getInstance(appId);
        if (client == null) {
            return;
        }
        TemplateConfig config = client.store.getTemplate(templateCode);

        if (config == null) {
            return;
        }

        ThreadPoolManager.getInstance().execute(new CustomParamsTask(config, customFetchParams));
    }

    /**
     * 获取 Boolean 配置项
     *
     * @param key 配置项 key
     */
    public static boolean getBoolean(String key) {
        return getBoolean(key, "", "");
    }

    /**
     * 获取 Boolean 配置项
     *
     * @param key          配置项 key
     * @param appId        项目 APP ID
     * @param templateCode 远程配置模板 code
     */
    public static boolean getBoolean(String key, String appId, String templateCode) {
        // Template lookup and its fallback happen inside client.getBoolean; only a missing client
        // is handled here.
        RemoteConfigClient client = RemoteConfigClient.getInstance(appId);
        if (client == null) {
            return false;
        }
        return client.getBoolean(key, templateCode);
    }

    /**
     * 获取 String 配置项
     *
     * @param key 配置项 key
     */
    public static String getString(String key) {
        return getString(key, "", "");
    }

    /**
     * 获取 String 配置项
     *
     * @param key          配置项 key
     * @param appId        项目 APP ID
     * @param templateCode 远程配置模板 code
     */
    public static String getString(String key, String appId, String templateCode) {
        String result = "";
        RemoteConfigClient client = RemoteConfigClient.getInstance(appId);
        if (client == null) {
            return result;
        }
        TemplateConfig config = client.store.getTemplate(templateCode);

        if (config != null && key != null) {
            config.ensureStorage();
            synchronized (config.applyLock) {
                config.loadLocalConfig();
                JSONObject jsonObject;
                // Remote values win only when the template is valid, isSameType(key) holds and the
                // remote config has the key; otherwise the default config is read, and optString
                // gives "" when the key is missing there too.
                if (config.isValid() && config.isSameType(key) && config.remoteConfig.has(key)) {
                    RemoteConfigLog.logInfo("use remote config");
                    jsonObject = config.remoteConfig;
                } else {
                    RemoteConfigLog.logInfo("use default config");
                    jsonObject = config.defaultConfig;
                }
                // optString converts non-string values, so a stored number 5 comes back as "5".
                result = jsonObject.optString(key);
            }
        }
        return result;
    }

    /**
     * 获取 Long 配置项
     *
     * @param key 配置项 key
     */
    public static long getLong(String key) {
        return getLong(key, "", "");
    }

    /**
     * 获取 Long 配置项
     *
     * @param key          配置项 key
     * @param appId        项目 APP ID
     * @param templateCode 远程配置模板 code
     */
    public static long getLong(String key, String appId, String templateCode) {
        long result = 0;
        RemoteConfigClient client = RemoteConfigClient.getInstance(appId);
        if (client == null) {
            return result;
        }
        TemplateConfig config = client.store.getTemplate(templateCode);

        if (config != null && key != null) {
            config.ensureStorage();
            synchronized (config.applyLock) {
                config.loadLocalConfig();
                JSONObject jsonObject;
                if (config.isValid() && config.isSameType(key) && config.remoteConfig.has(key)) {
                    RemoteConfigLog.logInfo("use remote config");
                    jsonObject = config.remoteConfig;
                } else {
                    RemoteConfigLog.logInfo("use default config");
                    jsonObject = config.defaultConfig;
                }
                // optLong coerces numbers, so a stored 2.9 gives 2, and it gives 0 for a missing
                // or non-numeric value.
                result = jsonObject.optLong(key);
            }
        }
        return result;
    }

    /**
     * 获取 Double 配置项
     *
     * @param key 配置项 key
     */
    public static double getDouble(String key) {
        return getDouble(key, "", "");
    }

    /**
     * 获取 Double 配置项
     *
     * @param key          配置项 key
     * @param appId        项目 APP ID
     * @param templateCode 远程配置模板 code
     */
    public static double getDouble(String key, String appId, String templateCode) {
        double result = 0;
        RemoteConfigClient client = RemoteConfigClient.getInstance(appId);
        if (client == null) {
            return result;
        }
        TemplateConfig config = client.store.getTemplate(templateCode);

        if (config != null && key != null) {
            config.ensureStorage();
            synchronized (config.applyLock) {
                config.loadLocalConfig();
                JSONObject jsonObject;
                if (config.isValid() && config.isSameType(key) && config.remoteConfig.has(key)) {
                    RemoteConfigLog.logInfo("use remote config");
                    jsonObject = config.remoteConfig;
                } else {
                    RemoteConfigLog.logInfo("use default config");
                    jsonObject = config.defaultConfig;
                }
                // optDouble gives NaN, not 0, when the chosen config lacks the key or holds a
                // non-numeric value; a missing client or template or a null key returns 0 instead.
                result = jsonObject.optDouble(key);
            }
        }
        return result;
    }

    /**
     * 获取 Date 配置项
     *
     * @param key 配置项 key
     */
    public static Date getDate(String key) {
        return getDate(key, "", "");
    }

    /**
     * 获取 Date 配置项
     *
     * @param key          配置项 key
     * @param appId        项目 APP ID
     * @param templateCode 远程配置模板 code
     */
    public static Date getDate(String key, String appId, String templateCode) {
        RemoteConfigClient client = RemoteConfigClient.getInstance(appId);
        if (client == null) {
            return new Date(0L);
        }
        TemplateConfig config = client.store.getTemplate(templateCode);

        if (config != null && key != null) {
            config.ensureStorage();
            synchronized (config.applyLock) {
                config.loadLocalConfig();

                Object result;

                // A remote value is used only if it is a Date instance; a remote value of another
                // type, such as a string, falls through to the default config, and if that is not
                // a Date either the result is new Date(0L), the epoch.
                if (config.isValid() && config.isSameType(key) && config.remoteConfig.has(key) && (result = config.remoteConfig.opt(key)) instanceof Date) {
                    RemoteConfigLog.logInfo("use remote config");
                    return (Date) result;
                } else if ((result = config.defaultConfig.opt(key)) instanceof Date) {
                    RemoteConfigLog.logInfo("use default config");
                    return (Date) result;
                }
                return new Date(0L);
            }
        }
        return new Date(0L);
    }

    /**
     * 获取 JSON 配置项
     *
     * @param key 配置项 key
     */
    public static JSONObject getJson(String key) {
        return getJson(key, "", "");
    }

    /**
     * 获取 Json 配置项
     *
     * @param key          配置项 key
     * @param appId        项目 APP ID
     * @param templateCode 远程配置模板 code
     */
    public static JSONObject getJson(String key, String appId, String templateCode) {
        RemoteConfigClient client = RemoteConfigClient.getInstance(appId);
        if (client == null) {
            return new JSONObject();
        }
        TemplateConfig config = client.store.getTemplate(templateCode);

        if (config != null && key != null) {
            config.ensureStorage();
            synchronized (config.applyLock) {
                config.loadLocalConfig();
                try {
                    //优先获取线上配置 json 值
                    if (config.isValid() && config.isSameType(key) && config.remoteConfig.has(key)) {
                        RemoteConfigLog.logInfo("use remote config");
                        // If the remote key holds something other than a JSON object,
                        // optJSONObject returns null and the default value is tried next.
                        JSONObject remoteValue = config.remoteConfig.optJSONObject(key);
                        if (remoteValue != null) {
                            // Returning a re-parsed copy keeps callers from changing the cached
                            // config that is otherwise guarded by applyLock.
                            return new JSONObject(remoteValue.toString());
                        }
                    }
                    JSONObject defaultValue = config.defaultConfig.optJSONObject(key);
                    if (defaultValue != null) {
                        RemoteConfigLog.logInfo("use default config");
                        return new JSONObject(defaultValue.toString());
                    }
                } catch (Exception ignored) {
                }
                // Reached when neither config holds a JSON object under the key or the copy failed
                // to parse.
                return new JSONObject();
            }
        }
        return new JSONObject();
    }

    // 获取所有数据

    public static JSONObject getAll() {
        return getAll("", "");
    }

    public static JSONObject getAll(String appId, String templateCode) {
        RemoteConfigClient client = RemoteConfigClient.getInstance(appId);
        if (client == null) {
            return new JSONObject();
        }
        TemplateConfig config = client.store.getTemplate(templateCode);

        if (config == null) {
            return new JSONObject();
        }

        config.ensureStorage();

        JSONObject jsonObject = new JSONObject();

        try {
            synchronized (config.applyLock) {
                config.loadLocalConfig();
                // Unlike the single-key getters, this does no isSameType check per key: all
                // defaults are merged first, then all remote values when isValid holds, into a new
                // object.
                JsonUtils.mergeJson(config.defaultConfig, jsonObject);
                if (config.isValid()) {
                    JsonUtils.mergeJson(config.remoteConfig, jsonObject);
                }
            }
        } catch (Exception ignored) {
        }
        return jsonObject;
    }
}
