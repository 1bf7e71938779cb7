/*
 * Runs an action on the main thread every two minutes. Nothing runs until forceCall is first
 * called, which then runs the action at once and restarts the timer.
 */
package ru.jalnotro.sdk.network

import android.os.Handler
import android.os.Looper

internal class NetworkRequestsController(
    private val action: () -> Unit
) {
    private val handler = Handler(Looper.getMainLooper())

    // Runs the action, ignoring any failure, then schedules itself again
    private val runnable = object : Runnable {
        override fun run() {
            runCatching { action() }
            handler.postDelayed(this, DELAY_MIN * 60 * 1000)
        }
    }

    fun forceCall() {
        // Dropping pending posts first keeps a single repeating chain, since each extra post would
        // start its own loop.
        handler.removeCallbacks(runnable)
        handler.post(runnable)
    }

    companion object {
        private const val DELAY_MIN = 2L
    }
}
