// Stand-in for the core library's settings class: only the fields that the remote config plug-in reads.
package cn.thinkingdata.core;

import org.json.JSONObject;

public class TDSettings {
    public String appId;
    public String serverUrl;
    public boolean enableLog;
    public TDTemplate[] templates;

    public static class TDTemplate {
        public String templateCode;
        public JSONObject customFetchParams;
    }
}
