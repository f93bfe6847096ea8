package cn.thinkingdata.remoteconfig.task;

import android.text.TextUtils;

/**
 * Equality uses appId and templateCode only; force is ignored. hashCode is not overridden, so use
 * only in lists, not in hash-based sets or maps.
 */
public final class ConfigEntry {

    public String appId;

    public String templateCode;

    public boolean force;

    public ConfigEntry(String appId, String templateCode) {
        this.appId = appId;
        this.templateCode = templateCode;
    }

    @Override
    public final boolean equals(Object o) {
        if (o instanceof ConfigEntry) {
            ConfigEntry entry = (ConfigEntry) o;
            return TextUtils.equals(this.appId, entry.appId) && TextUtils.equals(this.templateCode, entry.templateCode);
        }
        return false;
    }

}
