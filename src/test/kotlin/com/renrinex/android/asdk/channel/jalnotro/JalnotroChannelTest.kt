/*
 * Runs the jalnotro channel through UnityPurchaseHelper and ASDKManager against GameHost's store
 * app and billing backend. Each test resets the store SDK's init flag, starts the helper, and then
 * runs the game and the store's screens together until a condition holds, since a purchase needs
 * both. A buy fails while the store is unpaid, and succeeds and is confirmed once it is paid.
 * Store errors reach the listener as the cause of the failure. A purchase already active at the
 * backend is recovered and confirmed by init. The stored PurchaseEntity is read from the SDK's
 * Room database to check confirmStatus, the order id and the token.
 */
package com.renrinex.android.asdk.channel.jalnotro

import com.renrinex.android.asdk.base.PaymentChannelInternalError
import com.renrinex.android.asdk.base.ProductNotFoundException
import com.renrinex.android.asdk.base.PublicPurchaseListener
import com.renrinex.android.asdk.core.ASDKManager
import com.renrinex.android.asdk.core.database.model.PurchaseEntity
import com.renrinex.android.asdk.unitywrapper.UnityPurchaseHelper
import example.GameHost
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicReference
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pay.database.PurchaseStore
import ru.jalnotro.sdk.exception.AuthorizationNotReceivedException
import standin.StandInServer

/** The jalnotro channel as the pay list names it, against the store app and its billing backend stand-ins. */
@RunWith(RobolectricTestRunner::class)
class JalnotroChannelTest {
    private val host = GameHost()
    /**
     * store and backend are the host's own objects, so flags set on them change what the next run
     * sees.
     */
    private val store = host.jalnotroStore
    private val backend = host.server.jalnotro

    /**
     * Runs before every test and sets the flag to false by reflection, so the next init starts
     * from an uninitialized store SDK.
     */
    @Before
    fun freshStoreSdk() {
        // The store SDK keeps its init in a companion, which lives as long as the test class loader.
        Class.forName("ru.jalnotro.sdk.api.SdkApiClientDispatcher\$Companion").getDeclaredField("isInitialized")
            .apply { isAccessible = true }.setBoolean(null, false)
    }

    @After
    fun stop() = host.server.stop()

    /**
     * Init must finish before any buy, and awaitInit reports whether it did.
     */
    private fun start() {
        UnityPurchaseHelper.init("jalnotro-app", false)
        assertTrue(host.awaitInit())
    }

    /** Runs the game and the store app's screens until [done] holds. */
    private fun play(done: () -> Boolean) = assertTrue(host.runUntil { store.answerScreens(); done() })

    /** Unity's answer to a buy: "PurchaseProductSuccess orderId" or "PurchaseProductFailed {error}". */
    private fun unityBuy(orderId: String): String {
        // Messages are polled until one starting with PurchaseProduct appears, and other messages
        // are dropped. Once found, the answer is kept so later rounds stop polling.
        UnityPurchaseHelper.purchaseProduct(orderId, "p1")
        var answer: String? = null
        play {
            answer = answer ?: generateSequence { host.messages.poll() }.firstOrNull { it.startsWith("PurchaseProduct") }
            answer != null
        }
        return answer!!
    }

    /** The error a failed buy ends with. */
    private fun failedBuy(orderId: String): Throwable {
        // An AtomicReference holds the error the listener gives, and play stops once it is set.
        val failure = AtomicReference<Throwable>()
        ASDKManager.purchaseProduct(host.activity, orderId, "p1", object : PublicPurchaseListener {
            // A success here fails the test at once.
            override fun onSucceed(orderId: String) = throw AssertionError("bought $orderId")
            override fun onFailed(error: Throwable) = failure.set(error)
        })
        play { failure.get() != null }
        return failure.get()
    }

    /** The purchase as the SDK stored it (Room refuses the main thread). */
    private fun stored(orderId: String): PurchaseEntity? =
        Executors.newSingleThreadExecutor().submit<PurchaseEntity?> { PurchaseStore.database!!.purchaseDao().getPurchase(orderId) }.get()

    @Test
    fun buyIsCanceledUntilTheStoreIsSetPaidThenConfirmed() {
        start()
        val canceled = unityBuy("j1")
        // The canceled buy ends as PaymentChannelInternalError and leaves no order at the backend.
        assertTrue(canceled, canceled.startsWith("PurchaseProductFailed ") && PaymentChannelInternalError::class.java.name in canceled)
        assertTrue(backend.orders.isEmpty())

        store.paid = true
        assertEquals("PurchaseProductSuccess j2", unityBuy("j2"))
        // single fails unless exactly one backend order exists, the one made for j2.
        val order = backend.orders.single()
        assertTrue(host.server.orders.getValue("j2").verified)
        // Confirm acknowledges the order with the store, and the SDK hears of it.
        play { order.confirmed && stored("j2")?.confirmStatus == 1 }
        // The stored channelOrderId is the backend's order id.
        assertEquals(order.id, stored("j2")!!.channelOrderId)
    }

    @Test
    fun buyFailsWithTheStoreErrors() {
        start()
        store.signInRefused = true
        // The store's sign-in refusal reaches the listener as the cause of the error.
        assertTrue(failedBuy("j3").cause is AuthorizationNotReceivedException)

        store.signInRefused = false
        // Removing p1 from the backend's products makes the next buy fail with
        // ProductNotFoundException as its cause.
        backend.products.removeIf { it.id == "p1" }
        assertTrue(failedBuy("j5").cause is ProductNotFoundException)
    }

    @Test
    fun anActivePurchaseIsRecoveredAndConfirmedAtInit() {
        // The game's order was paid in the store, but the game stopped before it heard so.
        host.server.orders["r1"] = StandInServer.Order("jalnotro-app", "p1", "U1")
        // addPurchase gives the backend an active purchase for p1 tied to order r1, and the store
        // user is already signed in, so init can find the purchase without any buy.
        val order = backend.addPurchase("p1", "r1", null)
        store.user = store.signedIn("79990000003")
        start()
        play { order.confirmed && stored("r1")?.confirmStatus == 1 }
        // The recovered entity keeps the backend's purchase token.
        assertEquals(order.purchaseToken, stored("r1")!!.token)
    }
}
