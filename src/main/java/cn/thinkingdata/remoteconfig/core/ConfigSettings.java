package cn.thinkingdata.remoteconfig.core;

import cn.thinkingdata.remoteconfig.TDRemoteConfigSettings;

/**
 * Plain public fields with no defaults or validation; a null mode takes the non-debug path in
 * InitTask.
 */
public class ConfigSettings {
     public String appId;
     public String serverUrl;
     public String templateCode;
     public TDRemoteConfigSettings.TDRemoteConfigMode mode;
}
