/*
 * Checks that after SDK init, stopping the host activity moves the process to the background and
 * starting it again brings it back. Two listeners, one added through addForegroundListener and one
 * added to backgroundListeners, record the isBackground-style flag. The server should receive
 * turn_background and turn_foreground reports.
 */
package com.renrinex.android.asdk.core.manager

import android.os.Looper
import com.renrinex.android.asdk.unitywrapper.UnityPurchaseHelper
import example.GameHost
import java.time.Duration
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The process going to the background and back, as ProcessLifecycleOwner tells it, reaches the listeners. */
@RunWith(RobolectricTestRunner::class)
class ASDKAppLifecycleManagerTest {
    @Test
    fun backgroundAndForegroundReachListeners() {
        val host = GameHost()
        UnityPurchaseHelper.init("demo-app", false)
        assertTrue(host.awaitInit())
        val seen = mutableListOf<Boolean>()
        ASDKAppLifecycleManager.addForegroundListener { seen.add(it) }
        ASDKAppLifecycleManager.backgroundListeners.add { seen.add(it) }
        // Waits for the start_up report and then clears all reports, so only those sent by the two
        // transitions are left to count.
        assertTrue(host.runUntil { host.server.reports.any { it["event"]!!.jsonPrimitive.content == "start_up" } })
        host.server.reports.clear()

        host.controller.pause().stop()
        // ProcessLifecycleOwner sends the process stop only after a short delay, so the main
        // looper is moved ahead a second before isBackground is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(ASDKAppLifecycleManager.isBackground)
        host.controller.start().resume()
        // Coming back is seen at once on resume, with no looper idling.
        assertFalse(ASDKAppLifecycleManager.isBackground)

        // Across both listeners exactly two values are seen: true on going to the background, then
        // false on the return.
        assertEquals(listOf(true, false), seen)
        val events = { host.server.reports.map { it["event"]!!.jsonPrimitive.content }.filter { it.startsWith("turn_") } }
        assertTrue(host.runUntil { events().size >= 2 })
        // The reports are sorted before comparing because the two can reach the server in either
        // order.
        assertEquals(listOf("turn_background", "turn_foreground"), events().sorted())
        host.server.stop()
    }
}
