/*
 * Builds threads with the platform default factory and renames each one with a fixed prefix and a
 * counter starting at 0, giving VR_TimerTaskManager-0, then VR_TimerTaskManager-1.
 */
package app.timer;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public final class NamedThreadFactory implements ThreadFactory {
    /**
     * Atomic so concurrent newThread calls never receive the same number.
     */
    public final AtomicInteger threadCount = new AtomicInteger(0);
    public final ThreadFactory defaultFactory = Executors.defaultThreadFactory();
    public final String namePrefix;

    public NamedThreadFactory() {
        this.namePrefix = "VR_TimerTaskManager";
    }

    @Override
    public Thread newThread(Runnable runnable) {
        Thread thread = defaultFactory.newThread(runnable);
        if (null != thread) {
            thread.setName(namePrefix + "-" + threadCount.getAndIncrement());
        }
        return thread;
    }
}
