package cn.thinkingdata.remoteconfig.core;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

import cn.thinkingdata.remoteconfig.utils.RemoteConfigLog;

/**
 * Merges caller params into the template's fetch-param cache on a worker thread.
 */
public final class CustomParamsTask implements Runnable {
    public final TemplateConfig instance;
    public final JSONObject params;

    public CustomParamsTask(TemplateConfig instance, JSONObject params) {
        this.instance = instance;
        this.params = params;
    }

    @Override
    public final void run() {
        TemplateConfig instance = this.instance;
        JSONObject params = this.params;

        if (params != null) {
            try {
                // Existing keys are overwritten and keys not named stay as they were. Null values
                // are skipped.
                HashMap internal = instance.cache;
                if (internal != null) {
                    for (Iterator iterator = params.keys(); iterator.hasNext();) {
                        String key = (String) iterator.next();
                        Object obj = params.opt(key);
                        if (obj != null) {
                            String value = obj.toString();
                            internal.put(key, value);
                        }
                    }
                }

                RemoteConfigLog.logInfo(String.format("custom fetch params result is %s", instance.cache));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
