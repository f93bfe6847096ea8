/*
 * Hooks into activity lifecycle callbacks so that each activity start hands an ExpiredRefreshTask,
 * built on the TimerScheduler singleton, to the ThreadPoolManager singleton; every other callback
 * does nothing.
 */
package cn.thinkingdata.remoteconfig.receiver;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import cn.thinkingdata.remoteconfig.task.ExpiredRefreshTask;
import cn.thinkingdata.remoteconfig.task.ThreadPoolManager;
import cn.thinkingdata.remoteconfig.task.TimerScheduler;

/**
 * Refreshes stale templates whenever an activity starts.
 */
public final class ActivityLifecycleListener implements Application.ActivityLifecycleCallbacks {

    @Override
    public void onActivityStarted(Activity activity) {
        // The task is handed to the pool instead of being run here, so the lifecycle callback
        // itself does no refresh work.
        ThreadPoolManager.getInstance().execute(new ExpiredRefreshTask(TimerScheduler.getInstance()));
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
