/*
 * Feeds ASDKManager.tryRecoverPurchases orders that the server holds but the local database lacks,
 * then checks which verify requests went out and what rows were saved. Each test registers orders
 * on GameHost's server, inits through UnityPurchaseHelper, hands the orders to recovery as if the
 * web channel (id 1) reported them, and drives the host until the recovery job completes. Rows are
 * read on a single worker thread because Room refuses the main thread.
 */
package com.renrinex.android.asdk.core

import android.os.Looper
import com.renrinex.android.asdk.base.Purchase
import com.renrinex.android.asdk.core.database.model.PurchaseEntity
import com.renrinex.android.asdk.unitywrapper.UnityPurchaseHelper
import example.GameHost
import java.time.Duration
import java.util.concurrent.Executors
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pay.database.PurchaseStore
import standin.StandInServer

/** Recovery of purchases the web channel reports and the database lacks: query, save, verify, confirm. */
@RunWith(RobolectricTestRunner::class)
class PurchaseRecoveryTest {
    private val host = GameHost()
    private val server = host.server
    private val worker = Executors.newSingleThreadExecutor()

    @After
    fun stop() = server.stop()

    /**
     * The DAO read is submitted to the worker and get() blocks on it, so a null result means the
     * order has no row.
     */
    private fun row(order: String) = worker.submit<PurchaseEntity?> { PurchaseStore.database!!.purchaseDao().getPurchase(order) }.get()

    /**
     * Counts only the verify requests whose order_id field equals the order. A request without
     * order_id is not counted.
     */
    private fun verifies(order: String) =
        server.received.count { it.first == "verify" && it.second["order_id"]?.jsonPrimitive?.content == order }

    /** Inits, then the web channel reports the paid [orders] (known to the server) to recovery. */
    private fun recover(vararg orders: String) {
        UnityPurchaseHelper.init("demo-app", false)
        assertTrue(host.awaitInit())
        val web = ASDKManager.channelManager.getChannelById(1)!!
        // Only the order id differs between these Purchase objects. The other arguments are empty
        // strings or fixed numbers.
        val job = ASDKManager.tryRecoverPurchases(web, orders.map { Purchase(it, "", "", "", "", 1L, "", 1, 0, null, 0L) })
        assertTrue(host.runUntil { job.isCompleted })
    }

    /**
     * Registers the order under the id for app demo-app, product p1 and user U1, and returns it so
     * the test can set its server status.
     */
    private fun order(id: String) = StandInServer.Order("demo-app", "p1", "U1").also { server.orders[id] = it }

    @Test
    fun paidOrderIsVerifiedAndConfirmedFailedOneIsNot() {
        order("r1").status = 4
        order("r2").status = 3
        recover("r1", "r2")
        assertTrue(server.orders.getValue("r1").verified)
        // Server status 4 leads to a successful verify, and the saved row carries the server's
        // product and user with status 2 and confirmStatus 1.
        assertEquals(listOf("p1", "U1", 2, 1), row("r1")!!.let { listOf(it.productId, it.userId, it.status, it.confirmStatus) })
        // Server status 3 is still sent to verify but is never marked verified, and its row stays
        // at status 1.
        assertTrue(verifies("r2") > 0)
        assertFalse(server.orders.getValue("r2").verified)
        assertEquals(1, row("r2")!!.status)
    }

    @Test
    fun verifyThatCannotGoOutIsRetriedEveryMinuteUpToItsLimit() {
        order("r3").status = 4
        // Putting verify in the server's unavailable set makes every verify try fail to go
        // through.
        server.unavailable += "verify"
        recover("r3")
        var tries = verifies("r3")
        // Recovery makes exactly one verify try before any time passes.
        assertEquals(1, tries)
        repeat(12) {
            // Each round moves the main looper clock one minute so that any posted retry runs,
            // waits up to 2000 ms for its request, and then lets the failed try re-post.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
            host.runUntil(2000) { verifies("r3") > tries }
            host.runUntil(200) { false } // the failed try re-posts itself
            tries = verifies("r3")
        }
        // the first try, the retry it posted, then ten re-posts by the retry's listener
        assertEquals(12, tries)
        // With no verify ever succeeding, the row stays at status 1.
        assertEquals(1, row("r3")!!.status)
    }
}
