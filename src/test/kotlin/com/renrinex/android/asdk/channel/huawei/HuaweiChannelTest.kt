/*
 * Runs the Huawei pay channel through UnityPurchaseHelper against GameHost's server and the Stores
 * helpers, with a fresh init before each test and the server stopped after it. Buys fail as
 * canceled until the store is set paid; after that they are verified on the server and consumed.
 * The Iap.envCode cases check the sign-in page and the failures when the environment check does
 * not pass. An owned purchase left from a canceled buy is recovered by the next init.
 */
package com.renrinex.android.asdk.channel.huawei

import android.app.Activity
import com.huawei.hms.iap.Iap
import com.huawei.hms.iap.entity.OrderStatusCode
import com.renrinex.android.asdk.unitywrapper.UnityPurchaseHelper
import example.GameHost
import example.Stores
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The Huawei pay channel's jobs, from Unity's calls to the stand-in store and server. */
@RunWith(RobolectricTestRunner::class)
class HuaweiChannelTest {
    private val host = GameHost()

    @Before
    fun start() {
        // Stores.reset clears store state left by earlier tests before the channel is chosen, and
        // init must finish before any buy is made.
        Stores.reset()
        host.server.payChannel = Stores.HUAWEI
        UnityPurchaseHelper.init("store-app", false)
        assertTrue(host.awaitInit())
    }

    @After
    fun stop() = host.server.stop()

    /**
     * The failed answer is expected to carry the exception's full class name ending in
     * base.<type>, directly followed by a quote.
     */
    private fun failed(answer: String?, type: String) =
        assertTrue("$answer", answer!!.startsWith("PurchaseProductFailed ") && "base.$type\"" in answer)

    @Test
    fun buyIsCanceledUntilPaidThenVerifiedAndConsumed() {
        // Until Stores.paid is called, the store cancels the payment; after that the same product
        // buys, and the server marks the order verified.
        failed(Stores.buy(host, "buy1", "p1"), "PaymentCanceledException")
        Stores.paid(Stores.HUAWEI)
        assertEquals("PurchaseProductSuccess buy2", Stores.buy(host, "buy2", "p1"))
        assertTrue(host.server.orders.getValue("buy2").verified)
        // Stores.play runs the game until the check holds, and an empty Iap.owned means the
        // purchase was consumed.
        assertTrue("consumed", Stores.play(host) { Iap.owned.isEmpty() })
    }

    @Test
    fun envCheckFailures() {
        // not signed in: the sign-in page opens; left without signing in, the payment fails
        Iap.envCode = OrderStatusCode.ORDER_HWID_NOT_LOGIN
        failed(Stores.buy(host, "env1", "p1"), "PaymentChannelInternalError")
        assertTrue(Stores.started.toString(), Iap.SIGN_IN_PAGE in Stores.started)
        // backed out of the sign-in page: no result data, the payment fails too
        UnityPurchaseHelper.purchaseProduct("env3", "p1")
        val page = Stores.open(host, "com.renrinex.android.asdk.channel.huawei.HuaweiPayActivity")
        // The page is handed a canceled result with no data for the activity it started, as if the
        // user came back from it.
        shadowOf(page).receiveResult(shadowOf(page).nextStartedActivity, Activity.RESULT_CANCELED, null)
        failed(host.await("PurchaseProductFailed"), "PaymentChannelInternalError")
        // any other status fails at once, without a page
        Stores.started.clear()
        // Stores.started is cleared first, so the check below sees only what this buy starts.
        Iap.envCode = 60054
        failed(Stores.buy(host, "env2", "p1"), "PaymentChannelInternalError")
        assertFalse(Iap.SIGN_IN_PAGE in Stores.started || Iap.PAY_PAGE in Stores.started)
    }

    @Test
    fun ownedPurchaseIsRecoveredAtInitAndConsumed() {
        failed(Stores.buy(host, "recover1", "p1"), "PaymentCanceledException")
        // Stores.own leaves an owned purchase for recover1 in the store, and the second init finds
        // it and consumes it.
        Stores.own(Stores.HUAWEI, "recover1", "p1")
        UnityPurchaseHelper.init("store-app", false)
        assertTrue(host.awaitInit())
        assertTrue("consumed", Stores.play(host) { Iap.owned.isEmpty() })
    }
}
