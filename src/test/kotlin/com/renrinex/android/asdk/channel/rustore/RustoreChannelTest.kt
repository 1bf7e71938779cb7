/*
 * Runs the RuStore pay channel through UnityPurchaseHelper, with the store package installed,
 * against RuStoreBillingClientFactory's purchase list, GameHost's server and the Stores helpers.
 * Besides the paid, canceled and recovered buys, it covers the deep link back into
 * RCBillingActivity, the product-not-found code, the alert shown when the store app is missing,
 * and the "Payment is taking long" dialog shown when the pay sheet is slow. Answers are read as
 * the next PurchaseProductSuccess or PurchaseProductFailed message from the host. Slow cases move
 * the main-looper clock forward 10 s.
 */
package com.renrinex.android.asdk.channel.rustore

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Looper
import com.renrinex.android.asdk.core.ASDKManager
import com.renrinex.android.asdk.unitywrapper.UnityPurchaseHelper
import example.GameHost
import example.Stores
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import ru.rustore.sdk.billingclient.RuStoreBillingClientFactory
import ru.rustore.sdk.billingclient.model.purchase.PurchaseState

/** The RuStore pay channel's jobs, from Unity's calls to the stand-in billing client and server. */
@RunWith(RobolectricTestRunner::class)
class RustoreChannelTest {
    private val host = GameHost()
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun start() {
        Stores.reset()
        // The ru.vk.store package is installed before init in every test;
        // productNotFoundAndStoreMissing deletes it to reach the missing-store path.
        Stores.install("ru.vk.store")
        host.server.payChannel = Stores.RUSTORE
        UnityPurchaseHelper.init("store-app", false)
        assertTrue(host.awaitInit())
    }

    @After
    fun stop() = host.server.stop()

    private fun failed(answer: String?, type: String) =
        assertTrue("$answer", answer!!.startsWith("PurchaseProductFailed ") && "base.$type\"" in answer)

    /**
     * Finds the purchase with this order id in the billing client's list and gives its state, or
     * null when none is left.
     */
    private fun state(orderId: String) = RuStoreBillingClientFactory.store.firstOrNull { it.orderId == orderId }?.purchaseState

    private val billingScreen = "ru.rustore.sdk.billingclient.presentation.RuStoreBillingClientActivity"

    private fun answer() = host.await("PurchaseProductSuccess", "PurchaseProductFailed")

    @Test
    fun buyIsCanceledUntilPaidThenVerifiedAndConfirmed() {
        failed(Stores.buy(host, "buy1", "p1"), "PaymentCanceledException")
        assertEquals("the unpaid invoice is deleted", null, state("buy1"))
        Stores.paid(Stores.RUSTORE)
        assertEquals("PurchaseProductSuccess buy2", Stores.buy(host, "buy2", "p1"))
        assertTrue(host.server.orders.getValue("buy2").verified)
        assertTrue("confirmed", Stores.play(host) { state("buy2") == PurchaseState.CONFIRMED })
    }

    private val back get() = Intent(Intent.ACTION_VIEW, Uri.parse("${app.packageName}.arcb://payment"))

    @Test
    fun deepLinkBackReachesTheClient() {
        Stores.paid(Stores.RUSTORE)
        UnityPurchaseHelper.purchaseProduct("link1", "p1")
        // The billing screen is opened first, and RCBillingActivity is then started with the deep
        // link; that return alone ends the paid buy as success.
        Stores.open(host, billingScreen)
        Robolectric.buildActivity(RCBillingActivity::class.java, back).setup()
        assertEquals("PurchaseProductSuccess link1", answer())
    }

    @Test
    fun productNotFoundAndStoreMissing() {
        // The test expects pay error code 40005 to end the buy as ProductNotFoundException.
        RuStoreBillingClientFactory.payErrorCode = 40005
        failed(Stores.buy(host, "missing1", "p1"), "ProductNotFoundException")
        // With the store package deleted, the buy fails as an internal error, and an alert
        // activity starts whose dialog asks the user to install the store app.
        shadowOf(app.packageManager).deletePackage("ru.vk.store")
        failed(Stores.buy(host, "missing2", "p1"), "PaymentChannelInternalError")
        Stores.play(host) { ShadowAlertDialog.getLatestAlertDialog() != null }
        assertTrue(Stores.started.toString(), Stores.started.any { it.endsWith("RustoreNotInstallAlertDialogActivity") })
        assertEquals("Install the RuStore app to pay with RuStore.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
    }

    @Test
    fun slowPayPageOffersTheStoreApp() {
        UnityPurchaseHelper.purchaseProduct("slow1", "p1")
        Stores.open(host, billingScreen)
        // the pay sheet does not show within ruPayWaitingDuration (10 s)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // Declining the offer with the negative button cancels the buy.
        assertEquals("Payment is taking long", shadowOf(dialog).title)
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        failed(answer(), "PaymentCanceledException")
    }

    /** Opens the pay page of the purchase started last, lets it stay slow, and accepts the store app offer. */
    private fun acceptStoreOffer() {
        Stores.open(host, billingScreen)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        // After the positive button is clicked, the looper is idled so that what the click starts
        // runs before the test checks dialogs.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun storeOfferAfterEarlierAttempts() {
        // an attempt that the deep link back ends before its pay sheet shows leaves no offer for the next one
        UnityPurchaseHelper.purchaseProduct("offer1", "p1")
        Stores.open(host, billingScreen)
        Robolectric.buildActivity(RCBillingActivity::class.java, back).setup()
        failed(answer(), "PaymentCanceledException")
        // The next purchase starts only after currentOrderId is empty, so the two orders do not
        // overlap.
        host.runUntil { ASDKManager.currentOrderId.isEmpty() }
        UnityPurchaseHelper.purchaseProduct("offer2", "p1")
        acceptStoreOffer()
        // Exactly one slow-payment dialog has been shown across both attempts: the one for offer2.
        assertEquals(1, ShadowDialog.getShownDialogs().count { shadowOf(it as AlertDialog).title == "Payment is taking long" })
        // the game stops while the store app is in front: the payment starts again, and its offer is
        // accepted too; the game comes back without the store taking over: canceled
        host.controller.pause().stop()
        host.controller.restart().resume()
        acceptStoreOffer()
        host.controller.pause().resume()
        failed(answer(), "PaymentCanceledException")
    }

    @Test
    fun paidPurchaseIsRecoveredAtInitAndConfirmed() {
        failed(Stores.buy(host, "recover1", "p1"), "PaymentCanceledException")
        // Stores.own leaves a paid purchase for recover1, and the next init recovers it until its
        // state is CONFIRMED.
        Stores.own(Stores.RUSTORE, "recover1", "p1")
        UnityPurchaseHelper.init("store-app", false)
        assertTrue(host.awaitInit())
        assertTrue("confirmed", Stores.play(host) { state("recover1") == PurchaseState.CONFIRMED })
    }
}
