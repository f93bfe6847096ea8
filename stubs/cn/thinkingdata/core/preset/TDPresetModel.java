// Stand-in for the core library's preset properties, read from the device through Android.
package cn.thinkingdata.core.preset;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class TDPresetModel {
    private static TDPresetModel instance;
    private final Context context;

    private TDPresetModel(Context context) {
        this.context = context;
    }

    public static synchronized TDPresetModel getInstance(Context context) {
        if (instance == null) {
            instance = new TDPresetModel(context.getApplicationContext());
        }
        return instance;
    }

    public Map<String, Object> getPresetProperties() {
        Map<String, Object> properties = new HashMap<>();
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        properties.put("#carrier", telephony == null ? "" : telephony.getNetworkOperatorName());
        properties.put("#os", "Android");
        properties.put("#bundle_id", context.getPackageName());
        properties.put("#device_model", Build.MODEL);
        properties.put("#system_language", Locale.getDefault().getLanguage());
        properties.put("#simulator", Build.FINGERPRINT != null && Build.FINGERPRINT.contains("generic"));
        properties.put("#manufacturer", Build.MANUFACTURER);
        properties.put("#os_version", Build.VERSION.RELEASE);
        String appVersion = "";
        try {
            appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        properties.put("#app_version", appVersion);
        properties.put("#device_type", telephony != null && telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE ? "Phone" : "Tablet");
        return properties;
    }

    public String getCurrentNetworkType() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return "NULL";
        }
        return info.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : info.getTypeName();
    }

    public String getDeviceId() {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }
}
