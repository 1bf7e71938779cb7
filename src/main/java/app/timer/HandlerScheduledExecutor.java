/*
 * Adapts an Android Handler to ScheduledExecutorService, so scheduled work runs on the thread of
 * the Looper given to the constructor. Each schedule call wraps the command in a
 * HandlerScheduledTask, records it in pendingTasks and posts it to the handler at the task's due
 * uptime. Periodic tasks repost themselves after each successful run. shutdown cancels every
 * recorded task, empties the queue and sets a flag, after which every schedule method returns
 * null.
 */
package app.timer;

import android.os.Handler;
import android.os.Looper;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class HandlerScheduledExecutor implements ScheduledExecutorService {
    public Handler handler;
    /**
     * Volatile so a shutdown on one thread is seen by schedule calls made from any other thread.
     */
    public volatile boolean shutdownRequested;

    /**
     * Collects every task scheduled before shutdown; within this class only shutdown empties it,
     * so finished tasks stay here until then.
     */
    public BlockingQueue<HandlerScheduledTask> pendingTasks;

    public HandlerScheduledExecutor(Looper looper) {
        this.handler = new Handler(looper);
        this.pendingTasks = new LinkedBlockingDeque<HandlerScheduledTask>();
        this.shutdownRequested = false;
    }

    @Override
    public void execute(Runnable command) {
        // Posts with zero delay, so the command runs later on the looper thread rather than inline
        // in the caller.
        schedule(command, 0L, TimeUnit.MILLISECONDS);
    }

    @Override
    public boolean isShutdown() {
        return shutdownRequested;
    }

    @Override
    public boolean isTerminated() {
        return shutdownRequested;
    }

    @Override
    public ScheduledFuture<?> schedule(Runnable command, long delay, TimeUnit unit) {
        // After shutdown the command is dropped and null is returned rather than an exception
        // thrown, so callers must check the result.
        if (shutdownRequested) {
            return null;
        }
        // The delay is normalised to milliseconds (2 SECONDS becomes 2000), and a period of 0
        // makes the task one-shot.
        HandlerScheduledTask<?> task = new HandlerScheduledTask<>(command, handler, TimeUnit.MILLISECONDS.convert(delay, unit), 0L);
        pendingTasks.add(task);
        // postAtTime uses the uptime clock, matching the task's SystemClock.uptimeMillis base: a
        // task created at uptime 10000 with a 2000 ms delay is posted for 12000.
        handler.postAtTime(task, task.nextRunTime());
        return task;
    }

    @Override
    public <V> ScheduledFuture<V> schedule(Callable<V> callable, long delay, TimeUnit unit) {
        if (shutdownRequested) {
            return null;
        }

        HandlerScheduledTask<V> future = new HandlerScheduledTask<>(callable, handler, TimeUnit.MILLISECONDS.convert(delay, unit));
        pendingTasks.add(future);
        handler.postAtTime(future, future.nextRunTime());
        return future;
    }

    @Override
    public ScheduledFuture<?> scheduleAtFixedRate(Runnable command, long initialDelay, long period, TimeUnit unit) {
        if (shutdownRequested) {
            return null;
        }
        // A non-positive period falls back to a single delayed run instead of being rejected.
        if (period > 0) {
            // With an initial delay of 1 s and a period of 500 ms, runs fall due at start+1000,
            // start+1500, start+2000 and so on.
            HandlerScheduledTask<?> task = new HandlerScheduledTask<>(command, handler, TimeUnit.MILLISECONDS.convert(initialDelay, unit), TimeUnit.MILLISECONDS.convert(period, unit));
            pendingTasks.add(task);
            handler.postAtTime(task, task.nextRunTime());
            return task;
        } else {
            return schedule(command, initialDelay, unit);
        }
    }

    @Override
    public ScheduledFuture<?> scheduleWithFixedDelay(Runnable command, long initialDelay, long delay, TimeUnit unit) {
        if (shutdownRequested) {
            return null;
        }
        if (delay > 0) {
            // Builds the same kind of task as scheduleAtFixedRate, so each due time is counted
            // from the creation uptime, not from when the previous run ended.
            HandlerScheduledTask<?> task = new HandlerScheduledTask<>(command, handler, TimeUnit.MILLISECONDS.convert(initialDelay, unit), TimeUnit.MILLISECONDS.convert(delay, unit));
            pendingTasks.add(task);
            handler.postAtTime(task, task.nextRunTime());
            return task;
        } else {
            return schedule(command, initialDelay, unit);
        }
    }

    @Override
    public void shutdown() {
        for (HandlerScheduledTask<?> task : pendingTasks) {
            if (task != null) {
                // The task's cancel override also removes its pending handler callback, so a
                // cancelled task is not run later.
                task.cancel(false);
            }
        }
        pendingTasks.clear();
        // The flag is set only after the queue is drained; from then on, every schedule and submit
        // call returns null.
        shutdownRequested = true;
    }

    @Override
    public List<Runnable> shutdownNow() {
        shutdown();
        return null;
    }

    @Override
    public <T> Future<T> submit(Callable<T> task) {
        // The returned Future yields the callable's value once the handler has run it.
        return schedule(task, 0L, TimeUnit.MILLISECONDS);
    }

    @Override
    public <T> Future<T> submit(Runnable task, T result) {
        // ignore
        return null;
    }

    @Override
    public Future<?> submit(Runnable task) {
        // The task wraps the runnable with a null result, so get returns null after it completes.
        return schedule(task, 0L, TimeUnit.MILLISECONDS);
    }

    @Override
    public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
        // ignore
        return false;
    }

    @Override
    public <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> tasks) throws InterruptedException {
        // ignore
        return null;
    }

    @Override
    public <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> tasks, long timeout, TimeUnit unit) throws InterruptedException {
        // ignore
        return null;
    }

    @Override
    public <T> T invokeAny(Collection<? extends Callable<T>> tasks) throws InterruptedException, ExecutionException {
        // ignore
        return null;
    }

    @Override
    public <T> T invokeAny(Collection<? extends Callable<T>> tasks, long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        // ignore
        return null;
    }
}
