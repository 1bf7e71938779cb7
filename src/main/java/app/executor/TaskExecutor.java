/*
 * Gives the process one lazily created shared pool that runs Runnables in the background.
 * getInstance creates the ExecutorPool under a class lock. The pool creates its ThreadPoolExecutor
 * on first execute and creates a new one whenever the current one has been shut down.
 */
package app.executor;

import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class TaskExecutor {

    public static ExecutorPool instance;

    public static ExecutorPool getInstance() {
        // Because the lock is taken on every call, two threads calling at the same time cannot
        // create two pools.
        synchronized (ExecutorPool.class) {
            if (instance == null) {
                instance = new ExecutorPool();
            }
        }
        return instance;
    }

    public static final class ExecutorPool {
        /**
         * The size and keep-alive fields are read only when an executor is created; changing them
         * later does not affect one that is already running.
         */
        public int coreSize = 3;
        public int maxSize = 6;
        public long keepAliveMillis = 1000;

        public ThreadPoolExecutor executor;

        public final void execute(Runnable command) {
            ThreadPoolExecutor exec;
            synchronized (this) {
                // If someone shuts down the executor, the next execute replaces it instead of
                // failing with a rejected task.
                if (executor == null || executor.isShutdown()) {
                    executor = new ThreadPoolExecutor(coreSize, maxSize, keepAliveMillis, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(), Executors.defaultThreadFactory());
                }
                exec = executor;
            }
            // The executor is captured under the lock but called outside it, so the lock is not
            // held while the task is handed over.
            exec.execute(command);
        }
    }

}
