/*
 * Copies each entry of a JSON object into the template's custom fetch params as a string, either
 * on the pool after setCustomFetchParams or inline during InitTask.
 */
package cn.thinkingdata.remoteconfig.core;

import java.util.Iterator;

import org.json.JSONObject;

import cn.thinkingdata.remoteconfig.utils.RemoteConfigLog;

public final class CustomParamsTask implements Runnable {
    public final TemplateConfig template;
    public final JSONObject params;

    public CustomParamsTask(TemplateConfig template, JSONObject params) {
        this.template = template;
        this.params = params;
    }

    @Override
    public final void run() {
        if (params != null) {
            try {
                for (Iterator<String> iterator = params.keys(); iterator.hasNext();) {
                    String key = iterator.next();
                    Object obj = params.opt(key);
                    // opt gives JSONObject.NULL rather than null for an explicit null, so such
                    // entries are stored as the string "null".
                    if (obj != null) {
                        String value = obj.toString();
                        template.customFetchParams.put(key, value);
                    }
                }

                RemoteConfigLog.logInfo(String.format("custom fetch params result is %s", template.customFetchParams));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
