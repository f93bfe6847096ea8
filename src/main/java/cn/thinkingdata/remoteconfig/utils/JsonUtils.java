/*
 * Helpers for copying and merging org.json trees and for moving Date values to and from a string
 * form JSON can carry. mergeJson and the deep-copy methods recurse through nested objects and
 * arrays. wrapDateFields turns Dates into strings plus a type map. parseDateFields uses such a
 * type map to turn those strings back into Dates in place.
 */
package cn.thinkingdata.remoteconfig.utils;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JsonUtils {

    /**
     * Top-level merge: each key in from overwrites the same key in to, and nested objects replace
     * the old value whole rather than merging, though they are copied so later edits to to leave
     * from unchanged.
     */
    public static void mergeJson(JSONObject from, JSONObject to) throws JSONException {
        Iterator<String> iterator = from.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            Object obj = from.get(key);
            if (obj instanceof JSONArray) {
                to.put(key, deepCopyArray((JSONArray) obj));
            } else if (obj instanceof JSONObject) {
                to.put(key, deepCopyObject((JSONObject) obj));
            } else {
                to.put(key, obj);
            }
        }
    }

    public static JSONArray deepCopyArray(JSONArray array) {
        JSONArray copy = new JSONArray();
        for (int i = 0; i < array.length(); i++) {
            Object obj = array.opt(i);
            // Java null slots are dropped, so later elements shift down one index; JSONObject.NULL
            // is not Java null and is kept.
            if (obj == null) {
                continue;
            }
            if (obj instanceof JSONArray) {
                copy.put(deepCopyArray((JSONArray) obj));
            } else if (obj instanceof JSONObject) {
                copy.put(deepCopyObject((JSONObject) obj));
            } else {
                copy.put(obj);
            }
        }
        return copy;
    }

    /**
     * Keys whose read throws are printed and left out of the copy; strings, numbers and booleans
     * are shared, nested containers duplicated.
     */
    public static JSONObject deepCopyObject(JSONObject obj) {
        JSONObject copy = new JSONObject();

        Iterator<String> iterator = obj.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            try {
                Object v_obj = obj.get(key);

                if (v_obj instanceof JSONArray) {
                    copy.put(key, deepCopyArray((JSONArray) v_obj));
                } else if (v_obj instanceof JSONObject) {
                    copy.put(key, deepCopyObject((JSONObject) v_obj));
                } else {
                    copy.put(key, v_obj);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return copy;
    }

    // fields typed "datetime" are parsed back into Date values
    public static void parseDateFields(JSONObject config, JSONObject type) {
        if (type == null || config == null) {
            return;
        }
        Iterator<String> keys = type.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            String value = type.optString(key);
            if (TextUtils.equals(value, "datetime")) {
                // A key missing from config reads as an empty string, which fails to parse and
                // leaves config unchanged, as does text that does not begin with the pattern.
                String time = config.optString(key);
                SimpleDateFormat simpleDateFormat;
                // Parsed in the device's default time zone, the same zone wrapDateFields formats
                // in, so the two round-trip.
                simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
                try {
                    Date date = simpleDateFormat.parse(time);
                    config.put(key, date);
                } catch (ParseException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    //Date -> {"config":{"#time":"2023-10-31 11:12:13"},"type":{"#time":"datetime"}}
    public static JSONObject wrapDateFields(JSONObject jsonObject) {
        // A null input yields an empty object with neither key; an exception partway returns
        // whatever was built, possibly without config and type.
        JSONObject all = new JSONObject();
        if (jsonObject == null) {
            return all;
        }
        try {
            JSONObject config = new JSONObject();
            JSONObject type = new JSONObject();
            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = jsonObject.opt(key);
                if (value instanceof Date) {
                    String valueWithString = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format((Date) value);
                    config.put(key, valueWithString);
                    type.put(key, "datetime");
                } else {
                    config.put(key, value);
                }
            }
            all.put("config", config);
            all.put("type", type);
        } catch (Exception e) {
            //ignored
        }
        return all;
    }
}
