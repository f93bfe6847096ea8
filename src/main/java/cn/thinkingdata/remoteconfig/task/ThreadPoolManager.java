/*
 * Provides one lazily created executor shared by the remote config background tasks. getInstance
 * uses double-checked locking on a volatile field.
 */
package cn.thinkingdata.remoteconfig.task;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class ThreadPoolManager {

    public static volatile ThreadPoolManager sharedInstance;

    public static ThreadPoolManager getInstance() {
        if (sharedInstance == null) {
            synchronized (ThreadPoolManager.class) {
                if (sharedInstance == null) {
                    sharedInstance = new ThreadPoolManager();
                }
            }
        }
        return sharedInstance;
    }

    /**
     * With zero core threads and an unbounded queue, ThreadPoolExecutor starts a thread only when
     * none is running, so tasks run one at a time in queue order. The idle thread ends after 60 s.
     */
    public final ThreadPoolExecutor executor = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), new WorkerThreadFactory());

    /**
     * A rejected task, for example after shutdown, is printed and dropped; the caller is not told.
     */
    public final void execute(Runnable runnable) {
        try {
            executor.execute(runnable);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
