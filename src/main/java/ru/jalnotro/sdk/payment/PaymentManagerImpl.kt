/*
 * Runs purchase requests from start to result: each request is queued, checked, registered under a
 * fresh random order id, and then a payment screen is launched once a user is found. The order id
 * ties everything together, as the key of both the stored price session and the in-memory listener
 * map. Results come back through onPaymentResult, onPaymentFail or onShowPaymentActivityFail. Each
 * of these removes the listener before calling it, so an order's listener hears at most one
 * outcome from them. The success path, queue draining and analytics run on an IO coroutine scope
 * that the class owns.
 */
package ru.jalnotro.sdk.payment

import android.content.Context
import android.content.Intent

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import ru.jalnotro.pay.ipc.entity.PayResult
import ru.jalnotro.pay.ipc.entity.SdkOrder
import ru.jalnotro.sdk.analytics.AnalyticsManager
import ru.jalnotro.sdk.analytics.PaymentCancel
import ru.jalnotro.sdk.analytics.PaymentError
import ru.jalnotro.sdk.analytics.PaymentSuccess
import ru.jalnotro.sdk.authorization.AuthorizationManager
import ru.jalnotro.sdk.exception.AuthorizationNotReceivedException
import ru.jalnotro.sdk.exception.MtsPayException
import ru.jalnotro.sdk.exception.PurchaseNotExecutedException
import ru.jalnotro.sdk.log.LogsManager
import ru.jalnotro.sdk.model.MarketItem
import ru.jalnotro.sdk.model.NewPurchaseResult
import ru.jalnotro.sdk.model.PaymentStatusType
import ru.jalnotro.sdk.model.PurchaseUserParams
import ru.jalnotro.sdk.model.SavedSession
import ru.jalnotro.sdk.presentation.ErrorDialogActivity
import ru.jalnotro.sdk.presentation.PayActivity
import ru.jalnotro.sdk.presentation.entity.NoAppInstalledDialogType
import ru.jalnotro.sdk.presentation.permission.PermissionDialogActivity
import ru.jalnotro.sdk.storage.SessionStorage
import ru.jalnotro.sdk.utlis.ValuesParams
import ru.jalnotro.sdk.utlis.putOrder

internal class PaymentManagerImpl(
    private val applicationContext: Context,
    private val logsManager: LogsManager,
    private val sessionStorage: SessionStorage,
    private val analyticsManager: AnalyticsManager,
    private val isDebug: Boolean,
    private val applicationId: String,
    private val authorizationManager: AuthorizationManager
) : PaymentManager {

    /**
     * All queue draining and success handling run here. The scope is never cancelled by this
     * class, so it lives as long as the instance.
     */
    private val productsCoroutineScope: CoroutineScope = CoroutineScope(Dispatchers.IO + Job())
    /**
     * Holds requests that are waiting to be processed. It is filled by startPayment and emptied by
     * the drain loop, or by notifyError when everything has to fail at once.
     */
    private val products: ConcurrentLinkedQueue<ProductItem> = ConcurrentLinkedQueue()
    /**
     * Maps each order id to the caller's listener from registration until an outcome is delivered.
     * Callers use remove rather than get, so a repeated result for the same id finds null and
     * notifies nobody.
     */
    private val sessions: ConcurrentHashMap<String, PaymentEventsListener> = ConcurrentHashMap()

    override fun isDebugPayment(): Boolean = isDebug

    /**
     * A result whose id was never registered, or was already handled, reaches processPurchase with
     * a null listener. Logging and analytics still run, but no one is called back.
     */
    override fun onPaymentResult(payResult: PayResult) {
        processPurchase(result = payResult, paymentEventsListener = sessions.remove(payResult.sdkOrderId))
    }

    /**
     * A null order still fails every queued request. Only the order's own listener entry is left
     * untouched in that case.
     */
    override fun onPaymentFail(order: SdkOrder?, exception: Throwable) {
        notifyError(order, exception)
    }

    override fun onShowPaymentActivityFail(order: SdkOrder, throwable: Throwable) {
        val listener = sessions.remove(order.sdkOrderId)
        listener?.onNewPurchaseResult(NewPurchaseResult.Error(throwable))
    }

    override fun startPayment(
        marketItem: MarketItem,
        purchaseUserParams: PurchaseUserParams?,
        paymentEventsListener: PaymentEventsListener
    ) {
        // Queue the product and drain the queue on the IO scope
        products.offer(ProductItem(marketItem, purchaseUserParams, paymentEventsListener))
        processProducts()
    }

    private fun processProducts() {
        // Each call launches its own drain coroutine. Because poll is atomic, a queued item is
        // taken by exactly one loop.
        productsCoroutineScope.launch {
            var item = products.poll()
            while (item != null) {
                // Validation runs before registerOrder, so an item rejected here never gets a
                // session or a listener entry.
                try {
                    validatePurchaseUserParams(item.purchaseUserParams)
                    checkLogin(
                        registerOrder(item.marketItem, item.purchaseUserParams, item.paymentListener)
                    )
                } catch (e: Throwable) {
                    // Catching Throwable keeps one bad item from stopping the loop. The remaining
                    // items are still polled.
                    item.paymentListener.onNewPurchaseResult(NewPurchaseResult.Error(e))
                }
                item = products.poll()
            }
        }
    }

    @Throws(IllegalArgumentException::class)
    private fun validatePurchaseUserParams(userParams: PurchaseUserParams?) {
        // Missing params are allowed; both ids then stay null in the order.
        if (userParams == null) return
        var length = userParams.obfuscatedAccountId?.length
        // A null or empty id passes. Only a length above the configured maximum throws, for
        // example 65 characters when the maximum is 64.
        if (length != null && length != 0 && length > ValuesParams.MAX_LENGTH_OBFUSCATION_ACCOUNT_ID)
            throw IllegalArgumentException("Obfuscated account id length is greater than 64")
        length = userParams.obfuscatedProfileId?.length
        if (length != null && length != 0 && length > ValuesParams.MAX_LENGTH_OBFUSCATION_PROFILE_ID)
            throw IllegalArgumentException("Obfuscated profile id length is greater than 64")
    }

    private fun checkLogin(order: SdkOrder) {
        // Control continues in the callback. A found user leads to the payment screen; otherwise
        // the listener is removed and gets an AuthorizationNotReceivedException.
        authorizationManager.getSelectedUserFromMarket(true) { user ->
            if (user != null) {
                startPaymentActivity(order)
            } else {
                val listener = sessions.remove(order.sdkOrderId)
                listener?.onNewPurchaseResult(
                    NewPurchaseResult.Error(AuthorizationNotReceivedException())
                )
            }
        }
    }

    private fun processPurchase(result: PayResult, paymentEventsListener: PaymentEventsListener?) {
        // Any throwable that reaches this handler is passed to the same listener as an error
        // result.
        val coroutineExceptionHandler = CoroutineExceptionHandler { _, throwable ->
            notifyNewPurchaseErrorListeners(paymentEventsListener, throwable)
        }
        // Only code 0 calls onPaymentSucceeded. Every other code, including unknown ones, ends in
        // an error result for the listener.
        when (result.code) {
            // Successful payment
            0 -> {
                productsCoroutineScope.launch(coroutineExceptionHandler) {
                    // The stored session is looked up by order id. It is used for analytics only
                    // when the result also carries a non-blank sessionId.
                    val savedSession = sessionStorage.getSession(result.sdkOrderId)
                    val sessionId = result.sessionId
                    if (sessionId.isNullOrBlank()) {
                        logsManager.w("Successful payment without sessionId. PaymentId: ${result.paymentId}")
                    } else {
                        if (savedSession == null)
                            logsManager.w("Successful payment, but session not found for $sessionId: ${result.paymentId}")
                        else {
                            analyticsManager.record(
                                PaymentSuccess(
                                    sessionId,
                                    savedSession.productGuid,
                                    savedSession.price.toFloat()
                                )
                            )
                        }
                    }
                    // This runs whether or not analytics were recorded, so a missing sessionId or
                    // session never blocks the success callback.
                    paymentEventsListener?.onPaymentSucceeded()
                }
            }

            // Payment cancelled
            1 -> {
                val message = "Payment canceled"
                logsManager.d(message)
                // Cancellation is recorded by order id, because no price or product is read on
                // this path.
                analyticsManager.record(PaymentCancel(result.sdkOrderId))
                notifyNewPurchaseErrorListeners(
                    paymentEventsListener,
                    PurchaseNotExecutedException(
                        "Purchase was cancelled",
                        PaymentStatusType.CANCELLED
                    )
                )
            }

            // Payment could not be started
            2 -> {
                val message = "Start payment error"
                logsManager.e(message)
                analyticsManager.record(PaymentError("Payment start error", result.sdkOrderId))
                notifyNewPurchaseErrorListeners(paymentEventsListener, MtsPayException(message))
            }

            // Payment failed
            3 -> {
                val message = "Error while purchase"
                logsManager.e(message)
                analyticsManager.record(PaymentError(message, result.sdkOrderId))
                notifyNewPurchaseErrorListeners(paymentEventsListener, MtsPayException(message))
            }

            // Permission dialog has to be shown
            4 -> {
                // The permission dialog is opened and the purchase is then reported as cancelled.
                // The caller has to start a new purchase afterwards.
                applicationContext.startActivity(
                    PermissionDialogActivity.getIntent(applicationContext)
                )
                logsManager.d("Permission dialog launch")
                notifyNewPurchaseErrorListeners(
                    paymentEventsListener,
                    PurchaseNotExecutedException(
                        "Purchase activity wasn't shown",
                        PaymentStatusType.CANCELLED
                    )
                )
            }

            else -> {
                logsManager.d("Payment unknown status")
                // Any code outside 0 to 4 ends up here.
                notifyNewPurchaseErrorListeners(
                    paymentEventsListener,
                    UnknownError("Purchase failed")
                )
            }
        }
    }

    private fun notifyError(order: SdkOrder?, throwable: Throwable) {
        // Every queued request fails with the same throwable, not only the one tied to the order.
        var currentProductItem = products.poll()
        while (currentProductItem != null) {
            currentProductItem.paymentListener.onNewPurchaseResult(NewPurchaseResult.Error(throwable))
            currentProductItem = products.poll()
        }
        // ConcurrentHashMap does not accept null keys
        val listener = order?.let { sessions.remove(it.sdkOrderId) }
        listener?.onNewPurchaseResult(NewPurchaseResult.Error(throwable))
    }

    private fun notifyNewPurchaseErrorListeners(
        paymentEventsListener: PaymentEventsListener?,
        error: Throwable
    ) {
        // A null listener makes this a no-op.
        paymentEventsListener?.onNewPurchaseResult(NewPurchaseResult.Error(error))
    }

    private fun registerOrder(
        item: MarketItem,
        purchaseUserParams: PurchaseUserParams?,
        listener: PaymentEventsListener
    ): SdkOrder {
        // A random UUID string serves as the order id for the session store, the listener map and
        // the returned order.
        val sdkOrderId = UUID.randomUUID().toString()
        // The session keeps the product guid and exact cost, which the success path later reads
        // for analytics.
        sessionStorage.addSession(sdkOrderId, SavedSession(item.guid, item.cost.valueExact))
        // The listener is registered before the order is returned, so that results for this id can
        // find it.
        sessions[sdkOrderId] = listener
        return SdkOrder(
            applicationId,
            sdkOrderId,
            item.guid,
            item.productType,
            80001,
            purchaseUserParams?.obfuscatedAccountId,
            purchaseUserParams?.obfuscatedProfileId
        )
    }

    private fun startPaymentActivity(order: SdkOrder) {
        val intent = Intent(applicationContext, PayActivity::class.java)
        // A null resolve means no activity can handle the intent, and that case goes to the
        // not-installed error.
        if (intent.resolveActivityInfo(applicationContext.packageManager, 0) != null) {
            try {
                val activityIntent = Intent(applicationContext, PayActivity::class.java)
                activityIntent.putOrder(order)
                // NEW_TASK is needed because the activity is started from the application context
                // rather than from an activity.
                activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                applicationContext.startActivity(activityIntent)
            } catch (t: Throwable) {
                logsManager.e("Failed to start payment activity: $t")
                // If the launch throws, the listener is removed so that no later result reaches it
                // twice.
                val listener = sessions.remove(order.sdkOrderId)
                listener?.onNewPurchaseResult(NewPurchaseResult.Error(t))
            }
        } else {
            launchNotInstallJalnoTroError(order)
        }
    }

    private fun launchNotInstallJalnoTroError(order: SdkOrder) {
        // The products still in the queue and this order's listener get this error.
        notifyError(order, RuntimeException("JalnoTro not installed"))
        // The dialog is opened only after all pending listeners have already received the error.
        applicationContext.startActivity(
            ErrorDialogActivity.getIntent(
                applicationContext,
                NoAppInstalledDialogType()
            )
        )
    }

    /**
     * Keeps one request's inputs together while it waits in the queue.
     */
    data class ProductItem(
        val marketItem: MarketItem,
        val purchaseUserParams: PurchaseUserParams?,
        val paymentListener: PaymentEventsListener,
    )
}
