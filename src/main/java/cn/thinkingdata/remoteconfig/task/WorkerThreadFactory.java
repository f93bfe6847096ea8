/*
 * Creates threads named remote.sdk.worker-1, -2 and so on. The atomic counter keeps the numbers
 * distinct when threads are made concurrently.
 */
package cn.thinkingdata.remoteconfig.task;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public final class WorkerThreadFactory implements ThreadFactory {

    private final AtomicInteger count = new AtomicInteger();

    @Override
    public Thread newThread(Runnable runnable) {
        return new Thread(runnable, "remote.sdk.worker-" + count.incrementAndGet());
    }
}
