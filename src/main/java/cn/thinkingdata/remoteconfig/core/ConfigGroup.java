/*
 * Holds one app's templates keyed by template code, together with the resolved user id and the
 * storage plugin that InitTask assigns. TemplateConfig instances are created here with a back
 * reference to the group, and access to the map is synchronized on it. Lookups return nothing
 * while RCC is stopped for the app, so callers treat a stopped app like an unknown template.
 * saveUserIdentity stores the server's local user id with an expiry time.
 */
package cn.thinkingdata.remoteconfig.core;

import android.content.Context;
import android.text.TextUtils;

import cn.thinkingdata.core.router.provider.IAnalyticsProvider;
import cn.thinkingdata.remoteconfig.TDRemoteConfigSettings;
import cn.thinkingdata.remoteconfig.model.ConfigResponse;
import cn.thinkingdata.remoteconfig.sharedprefs.AppConfigStoragePlugin;
import cn.thinkingdata.remoteconfig.sysconfig.SystemConfigManager;
import cn.thinkingdata.remoteconfig.utils.TrackUtils;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public final class ConfigGroup {

    public final String appId;
    public final Context context;
    public String userId;
    public final HashMap<String, TemplateConfig> templates = new HashMap<>();
    public AppConfigStoragePlugin storage;

    public ConfigGroup(Context context, TDRemoteConfigSettings settings) {
        this.appId = settings.appId;
        this.context = context;
        addTemplate(settings);
    }

    public final boolean addTemplate(TDRemoteConfigSettings settings) {
        TemplateConfig template;
        synchronized (this.templates) {
            // A duplicate code returns false without replacing the existing template, which init
            // uses to avoid starting a second InitTask.
            if (this.templates.containsKey(settings.templateCode)) {
                return false;
            }

            template = new TemplateConfig(this.context, settings, this);
            this.templates.put(settings.templateCode, template);
        }
        return true;
    }

    public final TemplateConfig getTemplate(String templateCode) {
        if (SystemConfigManager.getInstance().isRCCStop(this.appId)) {// RCC 关闭
            return null;
        }

        synchronized (this.templates) {
            // Null or empty codes map to the "default" entry, so a template added under an empty
            // code is not returned by this method.
            if (!TextUtils.isEmpty(templateCode)) {
                return this.templates.get(templateCode);
            } else {
                return this.templates.get("default");
            }
        }
    }

    public final String getAppId() {
        return this.appId;
    }

    public final String getTemplateUrl(String templateCode) {
        TemplateConfig template = this.getTemplate(templateCode);
        if (template != null) {
            return template.baseUrl;
        }
        return "";
    }

    public final String getLoginId() {
        // Without an analytics provider, both the login id and the distinct id are empty strings.
        IAnalyticsProvider analyticsProvider = TrackUtils.getAnalyticsProvider();
        return analyticsProvider != null ? analyticsProvider.getLoginId(this.appId) : "";
    }

    public final String getDistinctId() {
        IAnalyticsProvider analyticsProvider = TrackUtils.getAnalyticsProvider();
        return analyticsProvider != null ? analyticsProvider.getDistinctId(this.appId) : "";
    }

    public final void saveUserIdentity(ConfigResponse response) {
        if (response.data == null) {
            return;
        }

        // Nothing is stored when localUserId is missing or 0; storage must already be assigned,
        // which InitTask does before its first fetch.
        long userId = response.data.optLong("localUserId");
        if (userId != 0) {
            this.storage.save(1006, userId);

            long userIdPeriod = 0L;
            JSONObject templateInfo = response.data.optJSONObject("templateInfo");
            if (templateInfo != null) {
                userIdPeriod = templateInfo.optLong("userIdPeriod");
            }
            if (userIdPeriod <= 0) {
                userIdPeriod = TimeUnit.DAYS.toSeconds(30);
            }
            // Expiry is in epoch seconds: with no positive userIdPeriod the period is 30 days
            // (2,592,000 s), so at 1,700,000,000 s the saved value is 1,702,592,000.
            long expiredTime = System.currentTimeMillis() / 1000 + userIdPeriod;
            this.storage.save(1007, expiredTime);
        }
    }


}
