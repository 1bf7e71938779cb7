/*
 * Runs the purchase flow through the web channel as Unity starts it, with Screens acting for the
 * person: pick a channel, see the pay page, leave it, answer the dialog. The test sets each
 * order's paid or failed state on the server and reads the requests the server records. Outcomes
 * are checked in the messages Unity receives and in the order's Room row, read on a worker thread.
 * The last two tests build WebChannel and ChannelSelectActivity directly, without Unity.
 */
package com.renrinex.android.asdk.unitywrapper

import app.text.ChannelInitParams
import app.text.PurchaseCallback
import com.renrinex.android.asdk.base.Payment
import com.renrinex.android.asdk.base.Purchase
import com.renrinex.android.asdk.channel.web.PayWebViewHalfScreenActivity
import com.renrinex.android.asdk.channel.web.WebChannel
import com.renrinex.android.asdk.core.ASDKManager
import com.renrinex.android.asdk.core.ChannelSelectActivity
import com.renrinex.android.asdk.core.database.model.PurchaseEntity
import example.GameHost
import example.Screens
import java.util.concurrent.Executors
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import pay.database.PurchaseStore
import standin.StandInServer

/** The buy job through the web channel, as Unity calls it, with the person's part played by Screens. */
@RunWith(RobolectricTestRunner::class)
class WebPurchaseTest {
    private val host = GameHost()
    private val screens = Screens(host)
    private val server = host.server
    private val worker = Executors.newSingleThreadExecutor()

    @After
    fun stop() = server.stop()

    private fun init() {
        UnityPurchaseHelper.init("demo-app", false)
        assertTrue(host.awaitInit())
    }

    /** Starts a buy of [order] and taps [channel] (0: the in-app page, 1: the browser, 2: the part-height page; -1 closes the choice). */
    private fun buy(order: String, channel: Int = 0) {
        // A buy starts with the order id and product p1. ChannelSelectActivity must be on top
        // before a channel can be chosen.
        UnityPurchaseHelper.purchaseProduct(order, "p1")
        assertTrue(host.runUntil { screens.top is ChannelSelectActivity })
        screens.chooseChannel(channel)
    }

    /**
     * Waits until Screens shows a pay URL, meaning a pay page is open.
     */
    private fun awaitPage() = assertTrue(host.runUntil { screens.payUrl() != null })

    /** What Unity heard, once the SDK has ended the purchase (it tells Unity first). */
    private fun result() = host.await("PurchaseProductSuccess", "PurchaseProductFailed")!!
        .also { host.runUntil { ASDKManager.currentOrderId.isEmpty() } }

    private fun assertFailed(error: String) = result().let { assertTrue(it, it.startsWith("PurchaseProductFailed ") && it.contains(error)) }

    /** The order's row in the database (Room refuses the main thread). */
    private fun row(order: String) = worker.submit<PurchaseEntity?> { PurchaseStore.database!!.purchaseDao().getPurchase(order) }.get()

    /** Paid by the test; the person returns to the game and says so: the poll sees it, verify, then confirm. */
    @Test
    fun paidOrderSucceedsAndIsConfirmed() {
        init()
        buy("o1")
        awaitPage()
        // Before the test marks it paid, the server's page shows o1 as unpaid.
        assertTrue(screens.page().contains("o1 (p1) is unpaid"))
        server.markPaid("o1")
        // The order is paid on the server first. Leaving the page then brings up a dialog, and
        // answering yes leads to the success message carrying the order id.
        screens.leavePage()
        assertTrue(host.runUntil { screens.dialog != null })
        screens.answer(yes = true)
        assertEquals("PurchaseProductSuccess o1", result())
        assertTrue(server.orders.getValue("o1").verified)
        // Confirm finishes after Unity is told, so confirmStatus is waited for; status 2 with
        // confirmStatus 1 is the end state of a verified, confirmed order.
        assertTrue(host.runUntil { row("o1")?.confirmStatus == 1 })
        assertEquals(2, row("o1")!!.status)
    }

    /** One purchase after another, each ending in its error for Unity. */
    @Test
    fun cancelsAndFailuresReachUnity() {
        init()
        buy("c1", channel = -1)
        assertFailed("PaymentCanceledException")
        // Closing the channel choice cancels before any order exists, so no create_order request
        // is ever sent.
        assertFalse(server.received.any { it.first == "create_order" })

        // With c2 already registered on the server with an empty user, the buy is expected to fail
        // with OrderCreateFailedException.
        server.orders["c2"] = StandInServer.Order("demo-app", "p1", "")
        buy("c2")
        assertFailed("OrderCreateFailedException")

        buy("c3", channel = 2)
        awaitPage()
        // The part-height page (channel 2) has exactly one link, and following it cancels the
        // purchase.
        screens.follow(screens.links().single())
        assertFailed("PaymentCanceledException")

        buy("c4", channel = 1)
        awaitPage()
        // In the browser channel (1), an order marked failed on the server gives
        // PayFailedException after the person leaves and answers yes.
        server.markFailed("c4")
        screens.leavePage()
        assertTrue(host.runUntil { screens.dialog != null })
        screens.answer(yes = true)
        assertFailed("PayFailedException")

        buy("c5")
        awaitPage()
        server.markPaid("c5")
        server.refuseVerify("c5")
        // Following the asdkcallback URL with status=succeed ends the page directly. The server
        // refuses verify for c5, so the purchase fails with OrderVerifyFailedException.
        screens.follow("${screens.top!!.packageName}.asdkcallback://common?status=succeed")
        assertFailed("OrderVerifyFailedException")
        // After the refused verify, the row stays at status 1 with confirmStatus 0.
        assertEquals(1 to 0, row("c5")!!.let { it.status to it.confirmStatus })
    }

    /** The part-height page opens for a pay started from the app's context, not an Activity. */
    @Test
    fun halfScreenPageOpensFromTheAppContext() {
        val app = RuntimeEnvironment.getApplication()
        // Channel id 3 with useInnerBrowser set to "2" selects the part-height page.
        val channel = WebChannel().apply { init(3, app, ChannelInitParams(true, mapOf("useInnerBrowser" to "2"))) }
        // Pay is given the Application rather than an Activity. Both callbacks do nothing because
        // only the started activity is checked.
        channel.pay(app, Payment(3, "h1", "p1", "p1", "", "1", "${server.url}/pay/h1", null), object : PurchaseCallback {
            override fun onSuccess(purchase: Purchase) = Unit
            override fun onFailed(cause: Throwable) = Unit
        })
        // Robolectric records the intent the Application started; its component must name
        // PayWebViewHalfScreenActivity.
        assertEquals(PayWebViewHalfScreenActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }

    /** A channel choice started without its data lets the purchase go on with the first channel, and closes. */
    @Test
    fun channelChoiceWithoutDataPicksFirstChannel() {
        var picked: Int? = null
        ChannelSelectActivity.finished = false
        ChannelSelectActivity.onSelectResult = { picked = it }
        val screen = Robolectric.buildActivity(ChannelSelectActivity::class.java).setup().get()
        // Built with no extras, the screen reports choice 0 through onSelectResult during setup
        // and is already finishing.
        assertEquals(0, picked)
        assertTrue(screen.isFinishing)
    }
}
