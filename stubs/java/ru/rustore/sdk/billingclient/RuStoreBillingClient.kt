/*
 * Stand-in for the RuStore billing client and its factory (the store app's billing service is not
 * rebuilt). The store keeps this app's purchases in memory ([RuStoreBillingClientFactory.store]).
 * It answers unpaid: a pay sheet ends Cancelled and leaves its invoice unpaid (INVOICE_CREATED).
 * Only a test's own call sets [RuStoreBillingClientFactory.paid] (Success; the purchase is PAID) or
 * [RuStoreBillingClientFactory.payErrorCode] (Failure with that code). Without the store app
 * (ru.vk.store) a purchase fails with RuStoreNotInstalledException. A purchase opens the client's
 * screen (RuStoreBillingClientActivity), which opens the pay sheet (PaylibNativeActivity); the sheet,
 * or the app's deep link back (onNewIntent), answers it. Under Robolectric the test builds them.
 */
package ru.rustore.sdk.billingclient

import android.content.Context
import android.content.Intent
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import ru.rustore.sdk.billingclient.model.purchase.PaymentResult
import ru.rustore.sdk.billingclient.model.purchase.Purchase
import ru.rustore.sdk.billingclient.model.purchase.PurchaseAvailabilityResult
import ru.rustore.sdk.billingclient.model.purchase.PurchaseState
import ru.rustore.sdk.billingclient.presentation.RuStoreBillingClientActivity
import ru.rustore.sdk.billingclient.provider.logger.ExternalPaymentLogger
import ru.rustore.sdk.core.exception.RuStoreException
import ru.rustore.sdk.core.exception.RuStoreNotInstalledException
import ru.rustore.sdk.core.tasks.Task

object RuStoreBillingClientFactory {
    /** Test hooks: the pay sheet ends paid, or failed with this code (0: none); else canceled. */
    @Volatile
    var paid = false

    @Volatile
    var payErrorCode = 0

    /** The store's purchases of this app. */
    val store: MutableList<Purchase> = CopyOnWriteArrayList()
    private val count = AtomicInteger()
    private var pending: Pair<Purchase, Task<PaymentResult>>? = null

    fun create(
        context: Context,
        consoleApplicationId: String,
        deeplinkScheme: String,
        themeProvider: Any?,
        externalPaymentLoggerFactory: (() -> ExternalPaymentLogger)?,
        debugLogs: Boolean,
    ) = RuStoreBillingClient(context.applicationContext, if (debugLogs) externalPaymentLoggerFactory?.invoke() else null)

    internal fun newPurchase(productId: String, orderId: String?): Pair<Purchase, Task<PaymentResult>> {
        val n = count.incrementAndGet()
        val purchase = Purchase("ru-purchase-$n", productId, "ru-invoice-$n", orderId, PurchaseState.INVOICE_CREATED)
        store += purchase
        answer(cancel = true)
        return (purchase to Task<PaymentResult>()).also { synchronized(this) { pending = it } }
    }

    /** The pay sheet's answer to the pending purchase, if one is pending. */
    fun answer(cancel: Boolean = false) {
        val (purchase, task) = synchronized(this) { pending.also { pending = null } } ?: return
        val id = purchase.purchaseId!!
        task.complete(Result.success(when {
            cancel || !paid && payErrorCode == 0 -> PaymentResult.Cancelled(id)
            paid -> {
                purchase.subscriptionToken = "${purchase.invoiceId}-token"
                purchase.purchaseState = PurchaseState.PAID
                PaymentResult.Success(purchase.orderId, id, purchase.productId, purchase.invoiceId!!, purchase.subscriptionToken)
            }
            else -> PaymentResult.Failure(id, purchase.invoiceId, purchase.orderId, 1, purchase.productId, payErrorCode)
        }))
    }
}

class RuStoreBillingClient internal constructor(context: Context, logger: ExternalPaymentLogger?) {
    val purchases = PurchasesUseCase(context, logger)

    /** The app's deep link back from a pay app: the pay sheet answers. */
    fun onNewIntent(intent: Intent?) {
        if (intent?.data != null) RuStoreBillingClientFactory.answer()
    }
}

class PurchasesUseCase internal constructor(private val context: Context, private val logger: ExternalPaymentLogger?) {
    private val store get() = RuStoreBillingClientFactory.store

    val purchases: Task<List<Purchase>> get() = Task.of(store.toList())

    fun deletePurchase(purchaseId: String): Task<Unit> =
        if (store.removeIf { it.purchaseId == purchaseId && it.purchaseState != PurchaseState.PAID }) Task.of(Unit)
        else Task.failed(RuStoreException("no unpaid purchase $purchaseId"))

    fun checkPurchasesAvailability(): Task<PurchaseAvailabilityResult> = Task.of(
        if (storeInstalled()) PurchaseAvailabilityResult.Available
        else PurchaseAvailabilityResult.Unavailable(RuStoreNotInstalledException())
    )

    fun purchaseProduct(productId: String, orderId: String?, quantity: Int?, developerPayload: String?): Task<PaymentResult> {
        logger?.d(null) { "purchaseProduct $productId x$quantity for order $orderId" }
        if (!storeInstalled()) return Task.failed(RuStoreNotInstalledException())
        val (_, task) = RuStoreBillingClientFactory.newPurchase(productId, orderId)
        context.startActivity(Intent(context, RuStoreBillingClientActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        return task
    }

    fun confirmPurchase(purchaseId: String, developerPayload: String?): Task<Unit> {
        val purchase = store.firstOrNull { it.purchaseId == purchaseId && it.purchaseState == PurchaseState.PAID }
            ?: return Task.failed(RuStoreException("no paid purchase $purchaseId"))
        purchase.purchaseState = PurchaseState.CONFIRMED
        return Task.of(Unit)
    }

    private fun storeInstalled() = try {
        context.packageManager.getPackageInfo("ru.vk.store", 0) != null
    } catch (e: Exception) {
        false
    }
}
