/*
 * Runs as a FutureTask that a Handler fires at computed uptimes, implementing
 * RunnableScheduledFuture for HandlerScheduledExecutor. The due time is derived from the
 * construction uptime, the initial delay and the number of completed periodic runs. Periodic runs
 * use runAndReset and repost themselves, while cancel also withdraws the posted callback.
 */
package app.timer;

import android.os.Handler;
import android.os.SystemClock;

import java.util.concurrent.Callable;
import java.util.concurrent.Delayed;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RunnableScheduledFuture;
import java.util.concurrent.TimeUnit;

public final class HandlerScheduledTask<T> extends FutureTask<T> implements RunnableScheduledFuture<T> {
    public long delay;

    public final long period;

    public Handler handler;

    public long startTime;

    public int runCount;

    //    延时任务
    public HandlerScheduledTask(Callable<T> callable, Handler handler, long delay) {
        super(callable);
        this.handler = handler;
        this.delay = delay;
        this.period = 0;
        // The delay is counted from construction, so the task should be posted right after it is
        // built.
        this.startTime = SystemClock.uptimeMillis();
    }

    public HandlerScheduledTask(Runnable runnable, Handler handler, long delay, long period) {
        super(runnable, null);
        this.handler = handler;
        this.delay = delay;
        this.period = period;
        this.startTime = SystemClock.uptimeMillis();
    }

    // Uptime in milliseconds at which the next run is due
    public final long nextRunTime() {
        // For example, start 10000, delay 1000, period 500 and runCount 2 give 12000; one-shot
        // tasks have period 0, so the result is always start plus delay.
        return startTime + delay + runCount * period;
    }

    @Override
    public final boolean cancel(boolean mayInterruptIfRunning) {
        boolean cancelled = super.cancel(mayInterruptIfRunning);
        if (cancelled) {
            handler.removeCallbacks(this);
        }
        return cancelled;
    }

    @Override
    public final int compareTo(Delayed other) {
        if (other == this) { // same object always compares equal
            return 0;
        }
        // Orders by the configured initial delay, not by the time remaining, so a repeating task
        // keeps the same position after it has run.
        long diff = this.delay - other.getDelay(TimeUnit.MILLISECONDS);
        if (diff < 0) {
            return -1;
        }

        if (diff > 0) {
            return 1;
        }
        return 0;
    }

    @Override
    public final long getDelay(TimeUnit unit) {
        return unit.convert(this.delay, TimeUnit.MILLISECONDS);
    }

    @Override
    public final boolean isPeriodic() {
        return period > 0;
    }

    @Override
    public final void run() {
        boolean periodic = isPeriodic();
        if (isCancelled()) {
            cancel(false);
        } else if (!periodic) {
            super.run();
        } else if (super.runAndReset()) {
            // The count is raised before nextRunTime is read, so the repost targets the next
            // period slot rather than the one just run.
            runCount++;
            long nextTime = nextRunTime();
            handler.postAtTime(this, nextTime);
        }

    }
}
