/*
 * Handles the "init" call routed to this plugin by turning each core TDSettings entry into remote
 * config settings and starting TDRemoteConfig with them. Each settings entry gets its own
 * TDRemoteConfigSettings carrying appId and serverUrl. Each of its templates then triggers one
 * init call, and an entry without templates triggers a single init call. Method names other than
 * "init" are ignored, and any exception is logged instead of reaching the router.
 */
package cn.thinkingdata.remoteconfig.plugin;

import android.content.Context;
import android.text.TextUtils;

import cn.thinkingdata.core.TDSettings;
import cn.thinkingdata.core.router.plugin.IPlugin;
import cn.thinkingdata.core.router.plugin.MethodCall;
import cn.thinkingdata.remoteconfig.TDRemoteConfig;
import cn.thinkingdata.remoteconfig.TDRemoteConfigSettings;
import cn.thinkingdata.remoteconfig.utils.RemoteConfigLog;

import java.util.List;

public class RemoteConfigPlugin implements IPlugin {

    @Override
    public void onMethodCall(MethodCall call) {
        try {
            if (TextUtils.equals(call.method, "init")) {
                // Missing context or settings arguments make the call a silent no-op; an argument
                // of the wrong type throws ClassCastException, which the catch below logs.
                Context context = (Context) call.argument("context");
                List<TDSettings> settings = (List<TDSettings>) call.argument("settings");
                if (context != null && settings != null) {
                    for (TDSettings tdSettings : settings) {
                        // One object per settings entry, reused across that entry's templates:
                        // templateCode and custom params are overwritten before each init. For
                        // templates "a" then "b", init runs twice, seeing "a" and then "b".
                        TDRemoteConfigSettings remoteConfigSettings = new TDRemoteConfigSettings();
                        remoteConfigSettings.appId = tdSettings.appId;
                        remoteConfigSettings.serverUrl = tdSettings.serverUrl;
                        // Called once per settings entry, before any init for that entry.
                        TDRemoteConfig.enableLog(tdSettings.enableLog);
                        TDSettings.TDTemplate[] templates = tdSettings.templates;
                        if (templates != null && templates.length > 0) {
                            for (TDSettings.TDTemplate template : templates) {
                                remoteConfigSettings.templateCode = template.templateCode;
                                remoteConfigSettings.setCustomFetchParams(template.customFetchParams);
                                TDRemoteConfig.init(context, remoteConfigSettings);
                            }
                        } else {
                            // With no templates, init runs once with templateCode left at whatever
                            // TDRemoteConfigSettings starts with.
                            TDRemoteConfig.init(context, remoteConfigSettings);
                        }
                    }
                }
            }
        } catch (Exception e) {
            RemoteConfigLog.logException(e);
        }
    }
}
