/*
 * Support routines for fetching remote config: defensive copies of settings and fetch task lists,
 * building the JSON request body from a user record and device properties, and checking and
 * unpacking the server response. parseResponse verifies the response data with calculateSign
 * before decompressing it. When the signature does not match, it reports a risk event through
 * TrackUtils.
 */
package cn.thinkingdata.remoteconfig.utils;

import android.content.Context;
import android.text.TextUtils;

import cn.thinkingdata.core.network.TDNetResponse;
import cn.thinkingdata.core.preset.TDPresetModel;
import cn.thinkingdata.core.router.provider.IAnalyticsProvider;
import cn.thinkingdata.core.utils.MessageDigestUtils;
import cn.thinkingdata.core.utils.ZipUtils;
import cn.thinkingdata.remoteconfig.TDRemoteConfigSettings;
import cn.thinkingdata.remoteconfig.core.TemplateConfig;
import cn.thinkingdata.remoteconfig.model.ConfigResponse;
import cn.thinkingdata.remoteconfig.task.ConfigEntry;
import cn.thinkingdata.remoteconfig.user.UserRecord;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class RemoteConfigUtils {

    /**
     * SHA-256 over the timestamp, then the data, then a fixed suffix concatenated in that order;
     * parseResponse compares the result with the sign header.
     */
    public static String calculateSign(String time, String dataStr) {
        StringBuilder sb = new StringBuilder();
        sb.append(time).append(dataStr).append("thinkingdata-remote-config");
        return MessageDigestUtils.calculateSHA256(sb.toString());
    }

    /**
     * Returns null for null input; each entry is rebuilt from its appId, templateCode and force
     * only, so edits to the copies do not touch the originals.
     */
    public static ArrayList<ConfigEntry> copyFetchTasks(ArrayList<ConfigEntry> original) {
        ArrayList<ConfigEntry> result = null;
        if (original != null) {
            result = new ArrayList<>();
            for (ConfigEntry configEntry : original) {
                ConfigEntry temp = new ConfigEntry(configEntry.appId, configEntry.templateCode);
                temp.force = configEntry.force;
                result.add(temp);
            }
        }
        return result;
    }

    /**
     * Returns null when settings is null or the copy lacks appId or serverUrl. Custom fetch params
     * are copied one level deep, so nested values stay shared, and if that copy fails the result
     * has no custom params. Plain spaces are then stripped from appId, e.g. " ab c " becomes
     * "abc".
     */
    public static TDRemoteConfigSettings copySettings(TDRemoteConfigSettings settings) {
        if (settings == null) {
            return null;
        }
        TDRemoteConfigSettings copy = new TDRemoteConfigSettings();
        copy.appId = settings.appId;
        copy.serverUrl = settings.serverUrl;
        copy.templateCode = settings.templateCode;
        copy.mode = settings.mode;
        if (settings.getCustomFetchParams() != null) {
            try {
                JSONObject jsonObject = new JSONObject();
                Iterator<String> keys = settings.getCustomFetchParams().keys();
                while(keys.hasNext()) {
                    String key = keys.next();
                    jsonObject.put(key, settings.getCustomFetchParams().opt(key));
                }
                copy.setCustomFetchParams(jsonObject);
            } catch (Exception e) {
                //ignored
            }
        }

        if (TextUtils.isEmpty(copy.appId) || TextUtils.isEmpty(copy.serverUrl)) {
            RemoteConfigLog.logInfo("appId or serverUrl can not be empty");
            return null;
        }
        //remove space
        copy.appId = copy.appId.replace(" ", "");
        //set default if empty
        if (TextUtils.isEmpty(copy.templateCode)) {
            copy.templateCode = "default";
        }
        return copy;
    }

    /**
     * userRecord and the template's custom params map must be non-null, since both are
     * dereferenced; a null template returns an empty object, and a JSONException returns the
     * partly filled one.
     */
    public static JSONObject buildRequestParams(Context context, String appId, TemplateConfig templateConfig, UserRecord userRecord) {
        JSONObject params = new JSONObject();
        if (templateConfig == null) {
            return params;
        }

        try {
            params.put("appid", appId);
            // update_time is sent as local_user_id and left out when it equals -1.
            long localUserId = userRecord.updateTime;
            if (localUserId != -1) {
                params.put("local_user_id", localUserId);
            }
            params.put("template_code", templateConfig.getTemplateCode());
            JSONObject properties = new JSONObject();
            Map<String, Object> presetProperties = TDPresetModel.getInstance(context).getPresetProperties();
            // org.json's put with a null value removes the key, so preset properties the device
            // lacks are simply absent.
            properties.put("#carrier", presetProperties.get("#carrier"));
            properties.put("#os", presetProperties.get("#os"));
            properties.put("#bundle_id", presetProperties.get("#bundle_id"));
            properties.put("#device_model", presetProperties.get("#device_model"));
            properties.put("#system_language", presetProperties.get("#system_language"));
            properties.put("#simulator", presetProperties.get("#simulator"));
            properties.put("#manufacturer", presetProperties.get("#manufacturer"));
            properties.put("#os_version", presetProperties.get("#os_version"));
            properties.put("#app_version", presetProperties.get("#app_version"));
            properties.put("#network_type", TDPresetModel.getInstance(context).getCurrentNetworkType());
            properties.put("#device_type", presetProperties.get("#device_type"));
            properties.put("#device_id", TDPresetModel.getInstance(context).getDeviceId());
            IAnalyticsProvider analyticsProvider = TrackUtils.getAnalyticsProvider();
            if (analyticsProvider != null) {
                Map<String, Object> analyticsProperties = analyticsProvider.getAnalyticsProperties(appId);
                properties.put("#zone_offset", analyticsProperties.get("#zone_offset"));
                properties.put("#install_time", analyticsProperties.get("#install_time"));
            }
            if (!TextUtils.isEmpty(userRecord.accountId)) {
                properties.put("#account_id", userRecord.accountId);
            }
            properties.put("#distinct_id", userRecord.distinctId);
            properties.put("#client_user_id", userRecord.clientUid);
            // Custom params are added last, so a key such as "#os" here overrides the preset value
            // written above.
            HashMap<String, String> dynamicParams = templateConfig.getCustomFetchParams();
            for (String key : dynamicParams.keySet()) {
                properties.put(key, dynamicParams.get(key));
            }
            params.put("request_params", properties);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return params;
    }

    /**
     * Returns null only for a null response. A non-200 status copies the status and message. A 200
     * body is parsed and, when its code is 0, the data string must carry matching timestamp and
     * sign headers before it is decompressed into result.data. A body without a code field reads
     * as 0 and takes that path; any JSON error gives code -10100.
     */
    public static ConfigResponse parseResponse(TDNetResponse response, String appId) {
        if (response == null) {
            return null;
        }
        ConfigResponse result = new ConfigResponse();
        if (response.statusCode == 200) {
            try {
                JSONObject responseObj = new JSONObject(response.responseData);
                result.code = responseObj.optInt("code");
                result.msg = responseObj.optString("msg");
                if (result.code == 0) {
                    String data = responseObj.optString("data");
                    String timeStamp = "";
                    String signature = "";
                    // Only the first value of each header is used; a missing map, header or empty
                    // list leaves the value empty.
                    Map<String, List<String>> headers = response.responseHeaders;
                    if (headers != null) {
                        List<String> tsList = headers.get("timestamp");
                        if (tsList != null && tsList.size() > 0) {
                            timeStamp = tsList.get(0);
                        }
                        List<String> sList = response.responseHeaders.get("sign");
                        if (sList != null && sList.size() > 0) {
                            signature = sList.get(0);
                        }
                    }
                    if (TextUtils.isEmpty(timeStamp) || TextUtils.isEmpty(signature)) {
                        result.code = -10101;
                        result.msg = "sign not find";
                        return result;
                    }
                    // The signature covers the data string as received, before decompression.
                    String calSign = RemoteConfigUtils.calculateSign(timeStamp, data);
                    if (!TextUtils.equals(signature, calSign)) {
                        result.code = -10102;
                        result.msg = "sign illegal";
                        // A mismatch is also tracked as a risk record for this app before
                        // returning.
                        TrackUtils.reportRiskRecord(appId);
                        return result;
                    }
                    //data decompress
                    String unGzipData = ZipUtils.unGzip(data);
                    result.data = new JSONObject(unGzipData);
                }
            } catch (JSONException e) {
                result.code = -10100;
                result.msg = e.getMessage();
            }
        } else {
            result.code = response.statusCode;
            result.msg = response.msg;
        }
        return result;
    }

}
