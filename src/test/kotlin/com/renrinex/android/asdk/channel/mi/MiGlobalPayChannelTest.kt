/*
 * Runs MiGlobalPayChannel through UnityPurchaseHelper against GameHost's server and the Stores
 * helpers, with a fresh init before each test. A buy fails as canceled until the store is paid,
 * and then is verified and consumed. A failing pay response code fails the payment. Both a
 * purchase update sent through f.l.c() before any payment and an owned purchase found at init end
 * consumed, which is checked through f.a_2.owned. Every buy waits 1600 ms first, just over the 1.5
 * s window, with 100 ms to spare.
 */
package com.renrinex.android.asdk.channel.mi

import com.renrinex.android.asdk.unitywrapper.UnityPurchaseHelper
import example.GameHost
import example.Stores
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.StandInServer

/** The Xiaomi pay channel's jobs, from Unity's calls to the stand-in billing service and server. */
@RunWith(RobolectricTestRunner::class)
class MiGlobalPayChannelTest {
    private val host = GameHost()

    @Before
    fun start() {
        Stores.reset()
        host.server.payChannel = Stores.MI
        UnityPurchaseHelper.init("store-app", false)
        assertTrue(host.awaitInit())
    }

    @After
    fun stop() = host.server.stop()

    /** The billing client ignores a pay page launched within 1.5 s of the last one (the payment would hang). */
    private fun buy(orderId: String) = Thread.sleep(1600).let { Stores.buy(host, orderId, "p1") }

    private fun failed(answer: String?, type: String) =
        assertTrue("$answer", answer!!.startsWith("PurchaseProductFailed ") && "base.$type\"" in answer)

    @Test
    fun buyIsCanceledUntilPaidThenVerifiedAndConsumed() {
        failed(buy("buy1"), "PaymentCanceledException")
        Stores.paid(Stores.MI)
        assertEquals("PurchaseProductSuccess buy2", buy("buy2"))
        assertTrue(host.server.orders.getValue("buy2").verified)
        assertTrue("consumed", Stores.play(host) { f.a_2.owned.isEmpty() })
    }

    @Test
    fun errorCodeFailsThePayment() {
        // The test expects this response code to end the buy as PaymentChannelInternalError.
        f.a_2.payResponseCode = 4
        failed(buy("error1"), "PaymentChannelInternalError")
    }

    @Test
    fun purchaseUpdateWithoutPayIsRecovered() {
        // a pending purchase that completes before this channel has paid anything
        host.server.orders["late1"] = StandInServer.Order("store-app", "p1", "U1")
        // The server order late1 is created first, so the purchase passed in with update code 0
        // has an order to match; the channel consumes it though it started no payment.
        f.l.c().purchasesUpdated(0, listOf(f.a_2.own("late1", "p1")))
        assertTrue("consumed", Stores.play(host) { f.a_2.owned.isEmpty() })
    }

    @Test
    fun ownedPurchaseIsRecoveredAtInitAndConsumed() {
        failed(buy("recover1"), "PaymentCanceledException")
        Stores.own(Stores.MI, "recover1", "p1")
        UnityPurchaseHelper.init("store-app", false)
        assertTrue(host.awaitInit())
        assertTrue("consumed", Stores.play(host) { f.a_2.owned.isEmpty() })
    }
}
