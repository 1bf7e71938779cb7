/*
 * Moves Robolectric's paused main-looper clock forward to check that HandlerScheduledExecutor runs
 * one-shot and fixed-rate tasks after their delays. It also checks that cancel and shutdown stop
 * tasks, and the name NamedThreadFactory gives its first thread.
 */
package app.timer

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.concurrent.Callable
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class HandlerScheduledExecutorTest {
    private val looper = shadowOf(Looper.getMainLooper())

    @Test
    fun tasksRunAfterTheirDelayUnlessCancelled() {
        val executor = HandlerScheduledExecutor(Looper.getMainLooper())
        val runs = mutableListOf<String>()
        val answer = executor.schedule(Callable { runs.add("once"); 42 }, 2, TimeUnit.SECONDS)
        val cancelled = executor.schedule({ runs.add("cancelled") }, 1, TimeUnit.SECONDS)
        // Ticks fall at 500 and 1500 ms, so 1999 ms holds two of them. By then the 2 s callable
        // has not run, and the cancelled 1 s task never runs.
        val ticks = executor.scheduleAtFixedRate({ runs.add("tick") }, 500, 1000, TimeUnit.MILLISECONDS)

        assertTrue(cancelled.cancel(false))
        looper.idleFor(Duration.ofMillis(1999))
        assertEquals(listOf("tick", "tick"), runs)
        // One more millisecond reaches 2000 ms and runs the callable, whose future then gives 42.
        // Another 500 ms reaches 2500 ms and the third tick.
        looper.idleFor(Duration.ofMillis(1))
        assertEquals(42, answer.get())
        looper.idleFor(Duration.ofMillis(500))
        assertEquals(listOf("tick", "tick", "once", "tick"), runs)

        // After shutdown the fixed-rate future is cancelled, nothing more runs in the next 5 s,
        // and schedule answers null instead of a future.
        executor.shutdown()
        assertTrue(ticks.isCancelled)
        looper.idleFor(Duration.ofSeconds(5))
        assertEquals(4, runs.size)
        assertNull(executor.schedule({}, 0, TimeUnit.SECONDS))
        assertEquals("VR_TimerTaskManager-0", NamedThreadFactory().newThread {}.name)
    }
}
