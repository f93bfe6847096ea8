package cn.thinkingdata.remoteconfig.model;

import org.json.JSONObject;

public final class SystemConfigEntry {

    /**
     * 项目ID
     */
    public int appId;

    /**
     * 配置key
     */
    public String configKey;

    /**
     * Kept as a raw JSON object; nothing shown here reads or parses it.
     */
    public JSONObject disabled;

}
