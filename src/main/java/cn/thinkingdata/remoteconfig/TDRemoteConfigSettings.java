/*
 * Settings for one app and template; they add the custom fetch params, which InitTask merges into
 * the template at startup, and the mode that selects debug or normal polling.
 */
package cn.thinkingdata.remoteconfig;

import cn.thinkingdata.remoteconfig.core.ConfigSettings;

import org.json.JSONObject;

/**
 * SDK 配置类
 */
public class TDRemoteConfigSettings extends ConfigSettings {

    private JSONObject customFetchParams = new JSONObject();

    public void setCustomFetchParams(JSONObject customFetchParams) {
        this.customFetchParams = customFetchParams;
    }


    public JSONObject getCustomFetchParams() {
        return customFetchParams;
    }

    public enum TDRemoteConfigMode {
        NORMAL, DEBUG,
    }
}
