/*
 * Drives the remote config timers on a dedicated HandlerThread and owns the two entry lists read
 * by ConfigCheckTask. Message 1 checks the refresh entries every 30 s and message 2 checks the
 * check entries every 5 s. Once either is sent, it keeps rescheduling itself. Message 3 fetches
 * the single ConfigEntry in msg.obj once. Every message only hands a task to ThreadPoolManager, so
 * fetching never blocks the timer thread.
 */
package cn.thinkingdata.remoteconfig.task;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import cn.thinkingdata.remoteconfig.receiver.ActivityLifecycleListener;

import java.util.ArrayList;

/**
 * 用于管理RC定时检查
 */
public final class TimerScheduler {

    public final TimerHandler handler;
    /**
     * Created lazily on the first getInstance call.
     */
    public static TimerScheduler instance;
    public final ArrayList<ConfigEntry> refreshEntries;
    public final ArrayList<ConfigEntry> checkEntries;
    /**
     * Ensures the lifecycle listener is registered only once per scheduler.
     */
    public boolean registered = false;

    public static TimerScheduler getInstance() {
        if (instance == null) {
            instance = new TimerScheduler();
        }
        return instance;
    }

    public TimerScheduler() {
        this.refreshEntries = new ArrayList<>();
        this.checkEntries = new ArrayList<>();
        HandlerThread timerThread = new HandlerThread("remote.sdk.timerWorker", 1);
        timerThread.start();
        // getLooper waits until the started thread has its looper ready, which is why start comes
        // first.
        this.handler = new TimerHandler(timerThread.getLooper());
    }

    public final void registerLifecycle(Context context) {
        if (!registered) {
            // The context's application context must be an Application, or the cast throws.
            Application application = (Application) context.getApplicationContext();
            application.registerActivityLifecycleCallbacks(new ActivityLifecycleListener());
            registered = true;
        }
    }

    /**
     * Matching uses ConfigEntry.equals, which compares app ID and template code only.
     * ArrayList.remove drops just the first match from each list.
     */
    public final void removeEntry(String appId, String templateCode) {
        ConfigEntry entry = new ConfigEntry(appId, templateCode);
        refreshEntries.remove(entry);
        checkEntries.remove(entry);
    }

    public final class TimerHandler extends Handler {

        public final TimerScheduler outer;

        public TimerHandler(Looper looper) {
            super(looper);
            this.outer = TimerScheduler.this;
        }

        @Override
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // 配置刷新检查，每 30 秒
                case 1:
                    ThreadPoolManager.getInstance().execute(new ConfigCheckTask(outer, 1));
                    // The hasMessages guard keeps one pending message per kind, even if extra 1 or
                    // 2 messages are sent from elsewhere.
                    if (!hasMessages(1)) {
                        sendEmptyMessageDelayed(1, 30000L);
                    }
                    break;
                // 配置检查，每 5 秒
                case 2:
                    ThreadPoolManager.getInstance().execute(new ConfigCheckTask(outer, 2));
                    if (!hasMessages(2)) {
                        sendEmptyMessageDelayed(2, 5000L);
                    }
                    break;
                // 单次拉取指定配置
                case 3:
                    // obj may be null, since ConfigRefreshTask returns early on a null entry;
                    // anything other than a ConfigEntry throws ClassCastException here.
                    ConfigEntry entry = (ConfigEntry) msg.obj;
                    ThreadPoolManager.getInstance().execute(new ConfigRefreshTask(entry));
                    break;
                default:
                    break;
            }
        }
    }

}
