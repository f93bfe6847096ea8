/*
 * Performs one-time setup for a client and template on a pool thread, in a fixed order: shared
 * preferences, system config, then an early exit if RCC is stopped for the app. It then creates
 * the group's storage, trims the user table, waits briefly for the client user id, loads the
 * template's local values, queues the template with the timer scheduler, registers the network
 * listener and starts a first fetch. Storage and the user id are put in place before the template
 * loads and fetches.
 */
package cn.thinkingdata.remoteconfig.core;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.thinkingdata.remoteconfig.TDRemoteConfigSettings;
import cn.thinkingdata.remoteconfig.sharedprefs.AppConfigStoragePlugin;
import cn.thinkingdata.remoteconfig.sysconfig.SystemConfigManager;
import cn.thinkingdata.remoteconfig.task.ConfigEntry;
import cn.thinkingdata.remoteconfig.task.TimerScheduler;
import cn.thinkingdata.remoteconfig.user.ClientUserManager;
import cn.thinkingdata.remoteconfig.user.UserDatabaseHelper;
import cn.thinkingdata.remoteconfig.utils.PreferenceStore;
import cn.thinkingdata.remoteconfig.utils.RemoteConfigLog;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * 初始化 SDK
 */
public final class InitTask implements Runnable {
    public final TDRemoteConfigSettings settings;
    public final RemoteConfigClient instance;

    public InitTask(RemoteConfigClient instance, TDRemoteConfigSettings settings) {
        this.instance = instance;
        this.settings = settings;
    }

    @Override
    public final void run() {

        // 初始化 SharedPreferences
        PreferenceStore preferenceStore = PreferenceStore.getInstance();
        Context context = this.instance.context;
        // The preference store is a process-wide singleton, so only the first InitTask opens the
        // preferences file.
        if (preferenceStore.preferences == null) {
            preferenceStore.preferences = context.getSharedPreferences("td_remote_config_sp", Context.MODE_PRIVATE);
        }

        SystemConfigManager.getInstance().loadLocalConfig(this.settings.appId, this.settings.serverUrl);

        // A stopped app skips everything below, including storage, timers and the first fetch.
        if (SystemConfigManager.getInstance().isRCCStop(this.settings.appId)) {
            return;
        }

        // 初始化存储器
        ConfigGroup store = instance.store;
        String templateCode = settings.templateCode;
        // Every InitTask, including one for an added template, replaces the group's storage plugin
        // with a new one.
        store.storage = new AppConfigStoragePlugin(store.context, store.appId);

        // 用户表超过 1000 条时，删除最早更新的记录，只保留 900 条
        SQLiteOpenHelper helper = UserDatabaseHelper.getInstance(store.context);
        try {
            Cursor cursor = helper.getReadableDatabase().rawQuery("SELECT COUNT(*) FROM t_users", null);
            cursor.moveToFirst();
            long count = cursor.getInt(0);
            cursor.close();
            // Example: 1,250 rows deletes the 350 with the oldest update_time and leaves 900; at
            // 1,000 rows or fewer nothing is deleted. Errors are printed and setup continues.
            if (count > 1000L) {
                SQLiteDatabase writableDatabase = helper.getWritableDatabase();
                String subQuery = "(SELECT id FROM t_users ORDER BY update_time ASC LIMIT " + (count - 900L) + ")";
                writableDatabase.delete("t_users", "id IN " + subQuery, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 初始化用户唯一标识
        Future<String> clientUserId = ClientUserManager.getInstance(store.context).getClientUserId(store.appId, store.getLoginId(), store.getDistinctId());
        try {
            // Waits at most 3 seconds; on timeout or failure userId keeps its previous value,
            // which is null for a new group.
            store.userId = clientUserId.get(3L, TimeUnit.SECONDS);
        } catch (Exception ignored) {
        }

        TemplateConfig template = store.getTemplate(templateCode);
        if (template != null) {
            template.updateBaseUrl();
            // The params from the init settings are merged here, on this thread, the same way as
            // later setCustomFetchParams calls.
            new CustomParamsTask(template, template.settings.getCustomFetchParams()).run();
            template.ensureStorage();
            synchronized (template.applyLock) {
                template.loadLocalConfig();
            }
        }

        // 初始化定时拉取定时器
        TimerScheduler.getInstance().registerLifecycle(instance.context);
        TimerScheduler scheduler = TimerScheduler.getInstance();
        ConfigEntry entry = new ConfigEntry(settings.appId, settings.templateCode);
        if (settings.mode == TDRemoteConfigSettings.TDRemoteConfigMode.DEBUG) {
            entry.force = true;
            scheduler.checkEntries.add(entry);
            // The hasMessages checks keep one pending timer message of each kind, so several
            // templates initialized together share a single first check after 5 s in debug mode or
            // a single refresh after 30 s otherwise.
            if (!scheduler.handler.hasMessages(2)) {
                scheduler.handler.sendEmptyMessageDelayed(2, 5000L);
            }
        } else {
            entry.force = false;
            scheduler.refreshEntries.add(entry);
            if (!scheduler.handler.hasMessages(1)) {
                scheduler.handler.sendEmptyMessageDelayed(1, 30000L);
            }
        }

        // 注册网络监听器，网络可用时，自动更新配置
        RemoteConfigClient.observeNetwork(instance);

        // The initial fetch passes trigger value 3, while fetches queued for the network pass 1.
        instance.fetchConfig(settings.templateCode, 3, false);

        RemoteConfigLog.logInfo(String.format("TDRemoteConfig SDK initialize success with appId = %s , templateCode = %s , version = %s",
                settings.appId, settings.templateCode, "1.0.0"));
    }
}
