/*
 * Connects the app's payment layer to the store SDK behind SdkApiClientDispatcher. init reads
 * app_id, configures the dispatcher, registers a new-purchase listener and starts a background
 * scan for purchases to recover. pay() looks up the product, stores the pending (Payment,
 * PurchaseCallback) pair in processingPayment and opens the store's buy screen. processNewPurchase
 * later completes that callback when a store result carries the same order id. A 10-second timer
 * armed in pay() ends either in onActivityCreated, which reports "0", or in onPayTimeout, which
 * reports "1", each with the elapsed time; confirmPurchase confirms the matching active purchase.
 */
package com.renrinex.android.asdk.channel.jalnotro

import android.app.Activity
import android.app.Application
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper

import app.executor.HandlerHolder
import app.purchase.report.PurchaseReporter
import app.text.ChannelInitParams
import app.text.PayChannel
import app.text.PurchaseCallback

import com.renrinex.android.asdk.base.ASDKPublic
import com.renrinex.android.asdk.base.ChannelInitializeException
import com.renrinex.android.asdk.base.Payment
import com.renrinex.android.asdk.base.PaymentChannelInternalError
import com.renrinex.android.asdk.base.ProductNotFoundException
import com.renrinex.android.asdk.base.Purchase
import com.renrinex.android.asdk.base.PurchaseConfirmListener
import com.renrinex.android.asdk.core.ASDKManager
import com.renrinex.android.asdk.core.log.LoggerFactory

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.json.JSONObject

import ru.jalnotro.sdk.api.SdkApiClient
import ru.jalnotro.sdk.api.SdkApiClientCallback
import ru.jalnotro.sdk.api.SdkApiClientDispatcher
import ru.jalnotro.sdk.api.SdkApiClientDispatcherStub
import ru.jalnotro.sdk.extension.getMarketProducts
import ru.jalnotro.sdk.model.MarketProductsFilter
import ru.jalnotro.sdk.model.NewPurchaseResult
import ru.jalnotro.sdk.model.PurchaseUserParams
import ru.jalnotro.sdk.model.SdkApiOptions
import ru.jalnotro.sdk.model.SdkRequestResult
import ru.jalnotro.sdk.model.networkrequest.ActivePurchase

/**
 * Lets the anonymous callbacks below write `id`. It reads channelId, so it stays 0 until init has
 * stored the real id.
 */
internal val JalnotroChannel.id: Long get() = getId()

class JalnotroChannel : PayChannel, ASDKPublic, Application.ActivityLifecycleCallbacks {

    private val logger = LoggerFactory.getLogger("AChannel")
    // Stays 0 if init throws, because the app_id check runs before this is assigned.
    private var channelId = 0L
    override fun getId() = channelId

    companion object {
    }

    @Throws(ChannelInitializeException::class)
    override fun init(id: Long, context: Context, params: ChannelInitParams) {
        // The value is converted with toString(). A missing key or an empty string throws
        // ChannelInitializeException before any SDK setup is done.
        val appId = params.customParams["app_id"]?.toString()
        if (appId.isNullOrEmpty()) {
            throw ChannelInitializeException()
        }
        channelId = id
        // SDK logging follows params.enabled, and analytics are always turned off.
        val sdkOpt = SdkApiOptions.Builder(appId)
            .setLogsUsing(params.enabled)
            .setAnalyticsEnable(false).build()
        // The dispatcher must be initialised here before get() is used by
        // registerPurchasesListener, pay, confirmPurchase and the recovery scan.
        SdkApiClientDispatcher.init(context.applicationContext as Application, sdkOpt)
        // If registration throws straight after init, it is tried once more 100 ms later on the
        // main looper. pay() calls registerPurchasesListener again as a further attempt.
        if (!registerPurchasesListener()) {
            Handler(Looper.getMainLooper()).postDelayed({
                registerPurchasesListener()
            }, 100L)
        }

        // The scan runs asynchronously on IO. Registering the lifecycle callbacks on the
        // application lets onActivityCreated see the store's pay screen.
        checkPurchasesNeedRecover()
        (context.applicationContext as Application).registerActivityLifecycleCallbacks(this)
    }

    // Set only after registration returns without throwing, so a failed attempt can be repeated.
    private var listenerRegistered = false
    // Returns true if the listener was registered earlier or is registered now, and false if the
    // dispatcher threw.
    private fun registerPurchasesListener(): Boolean {
        if (listenerRegistered) {
            return true
        }
        return try {
            SdkApiClientDispatcher.get().registerNewPurchasesListener(::processNewPurchase)
            listenerRegistered = true
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    // Holds the single in-flight payment. It is set only once the product is found, and cleared on
    // success or any reported failure. A new pay() that reaches that point replaces it.
    private var processingPayment: Pair<Payment, PurchaseCallback>? = null
    private var payStartTime: Long = 0
    // Non-null means the timer is armed and neither the store pay screen nor the timeout has
    // consumed it yet.
    private var payTimeoutTask: Runnable? = null
    override fun pay(context: Context, payment: Payment, listener: PurchaseCallback) {
        registerPurchasesListener()
        // payStartTime is the base for the elapsed time reported by both onActivityCreated and
        // onPayTimeout.
        payStartTime = System.currentTimeMillis()
        logger.info("start pay")
        payTimeoutTask = Runnable {
            onPayTimeout()
        }
        // Fires after 10 * 1000 = 10 000 ms unless onActivityCreated removes it first.
        HandlerHolder.mainHandler.postDelayed(payTimeoutTask!!, 10 * 1000L)
        SdkApiClientDispatcher.get().requestClient(object : SdkApiClientCallback {
            override fun connectInProgress() {
                logger.info("request client: in progress")
            }

            override fun error(throwable: Throwable) {
                logger.info("request client: error")
                listener.onFailed(PaymentChannelInternalError(id, throwable))
                processingPayment = null
            }

            override fun success(client: SdkApiClient) {
                logger.info("request client: success")
                //使用产品ID获取产品信息
                CoroutineScope(Dispatchers.IO).launch {
                    try {
                        val productList =
                            client.getMarketProducts(MarketProductsFilter(listOf(payment.channelProductId)))
                        // An empty result becomes ProductNotFoundException wrapped with the
                        // channel id. processingPayment is not set on this path.
                        if (productList.isEmpty()) {
                            listener.onFailed(
                                PaymentChannelInternalError(
                                    id,
                                    ProductNotFoundException("product with id '${payment.channelProductId}' not found")
                                )
                            )
                        } else {
                            // Set before the buy screen opens, so the registered listener's
                            // processNewPurchase can find the pair when the store reports back.
                            processingPayment = Pair(payment, listener)
                            val ext = JSONObject()
                            ext.put("hyorderId", payment.payUrl)
                            val userParams = PurchaseUserParams(
                                payment.orderId,
                                ext.toString()
                            )
                            logger.info("startBuyingProductActivityForResult")
                            // Uses the first product returned for the id. The trailing lambda is
                            // the error path: it reports the failure and clears the pending
                            // payment.
                            client.startBuyingProductActivityForResult(
                                productList.first(),
                                userParams
                            ) {
                                listener.onFailed(PaymentChannelInternalError(id, it))
                                processingPayment = null
                            }
                        }
                    } catch (t: Throwable) {
                        listener.onFailed(PaymentChannelInternalError(id, t))
                        processingPayment = null
                    }
                }
            }
        })
    }

    // Waits for a non-stub dispatcher, then fetches the store's active purchases and passes them
    // to ASDKManager.tryRecoverPurchases as Purchase objects.
    override fun checkPurchasesNeedRecover() {
        CoroutineScope(Dispatchers.IO).launch {
            var sdkClientDispatcher = SdkApiClientDispatcher.get()
            // 尝试重新获取
            var count = 0
            // Example: if get() keeps returning the stub, the loop runs 4 times with 500 ms
            // delays, about 2000 ms in all. The check below then logs an error and abandons the
            // scan.
            while (count < 4 && sdkClientDispatcher is SdkApiClientDispatcherStub) {
                delay(500L)
                sdkClientDispatcher = SdkApiClientDispatcher.get()
                count++
            }
            if (sdkClientDispatcher is SdkApiClientDispatcherStub) {
                logger.error("get SdkApiClientDispatcher failed, got Stub")
                return@launch
            }
            sdkClientDispatcher.requestClient(
                false,
                object : SdkApiClientCallback {
                    override fun success(client: SdkApiClient) {
                        client.getActivePurchasesAsync { sdkResult ->
                            if (sdkResult is SdkRequestResult.Success) {
                                val activePurchases = sdkResult.value

                                ASDKManager.tryRecoverPurchases(
                                    this@JalnotroChannel,
                                    activePurchases.filter {
                                        it.purchaseUserParams?.obfuscatedAccountId != processingPayment?.first?.orderId
                                    }
                                        .toPurchaseObject()
                                )
                            } else if (sdkResult is SdkRequestResult.Error) {
                                logger.error(
                                    "fetchPurchases failed, getActivePurchases failed",
                                    sdkResult.error
                                )
                            }
                        }
                    }

                    override fun error(throwable: Throwable) {
                        logger.error("fetchPurchases failed, request client failed", throwable)
                    }

                    override fun connectInProgress() {}
                }
            )
        }
    }

    // Store callback for new purchases. It acts only on a Success result while a payment is
    // pending and its order id matches.
    private fun processNewPurchase(result: NewPurchaseResult) {
        if (result !is NewPurchaseResult.Success) {
            // 新建订单失败的情况
            return
        }
        if (processingPayment == null) {
            return
        }
        val (payment: Payment, listener: PurchaseCallback) = processingPayment ?: return
        // A mismatch leaves processingPayment and its callback untouched, so a later matching
        // result can still complete them.
        if (payment.orderId != result.purchaseUserParams?.obfuscatedAccountId) {
            logger.debug("order not match, skip")
            return
        } else {
            logger.debug("order id matched")
        }
        // channelExtraData copies the store's result fields as JSON. purchaseUserParams is nested
        // only when the result carries it.
        val param = JSONObject()
        param.put("orderId", result.orderId)
        param.put("orderToken", result.orderToken)
        param.put("token", result.token)
        param.put("count", result.count)
        param.put("isTest", result.isTest)
        param.put("productId", result.productId)
        param.put("productGuid", result.productGuid)
        param.put("productType", result.productType)
        if (result.purchaseUserParams != null) {
            val purchaseUserParams = JSONObject()
            purchaseUserParams.put(
                "obfuscatedAccountId",
                result.purchaseUserParams?.obfuscatedAccountId
            )
            purchaseUserParams.put(
                "obfuscatedProfileId",
                result.purchaseUserParams?.obfuscatedProfileId
            )
            param.put("purchaseUserParams", purchaseUserParams)
        }
        // App-side fields come from the pending Payment. The store supplies orderToken and its own
        // orderId, and createTime is the local time of this callback.
        val purchase = Purchase(
            payment.orderId,
            payment.productId,
            payment.userId,
            payment.price,
            result.orderToken,
            payment.channelId,
            result.orderId,
            channelExtraData = param.toString(),
            createTime = System.currentTimeMillis()
        )

        // The pending payment is cleared only after onSuccess returns.
        listener.onSuccess( purchase)
        processingPayment=null
    }

    override fun onOutsidePayCallback(context: Context, data: Uri) {
    }

    override fun onActivityPause(activity: Activity) {
    }

    override fun onActivityResume(activity: Activity) {
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        // The store's payment screen is recognised by its class name. Seeing it cancel the pending
        // timeout and report the time since pay() started. This only happens while the timeout
        // task is still set, so once per pay(): the task is cleared here.
        if (activity.javaClass.name == "ru.jalnotro.sdk.presentation.PayActivity") {
            payTimeoutTask?.let {
                payTimeoutTask = null
                HandlerHolder.mainHandler.removeCallbacks(it)
                PurchaseReporter.reportChannelPayPageLaunch(
                    id, "0", System.currentTimeMillis() - payStartTime
                )
            }
        }
    }

    override fun onActivityStarted(activity: Activity) {
    }

    override fun onActivityResumed(activity: Activity) {
    }

    override fun onActivityPaused(activity: Activity) {
    }

    override fun onActivityStopped(activity: Activity) {
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

    override fun onActivityDestroyed(activity: Activity) {
    }

    // Runs when the store pay screen has not appeared within 10 s. Clearing the task makes a later
    // onActivityCreated report nothing, and the status is "1" with an elapsed time of about 10 000
    // ms.
    private fun onPayTimeout() {
        payTimeoutTask = null
        PurchaseReporter.reportChannelPayPageLaunch(
            id, "1", System.currentTimeMillis() - payStartTime
        )
    }

    override fun confirmPurchase(purchase: Purchase, listener: PurchaseConfirmListener) {

        SdkApiClientDispatcher.get().requestClient(object : SdkApiClientCallback {
            override fun connectInProgress() {
            }

            override fun error(throwable: Throwable) {
                listener.onFailed(PaymentChannelInternalError(id, throwable))
            }

            override fun success(client: SdkApiClient) {
                client.getActivePurchasesAsync { sdkResult ->
                    if (sdkResult is SdkRequestResult.Error) {
                        listener.onFailed(
                            PaymentChannelInternalError(
                                id,
                                sdkResult.error
                            )
                        )
                    } else if (sdkResult is SdkRequestResult.Success) {
                        CoroutineScope(Dispatchers.IO).launch {
                            val activePurchase: ActivePurchase? =
                                sdkResult.value.firstOrNull { it.order.id == purchase.channelOrderId&&it.purchaseUserParams?.obfuscatedAccountId==purchase.orderId }
                            // When no active purchase matches, success is reported without any
                            // call to the store.
                            if (activePurchase == null) {
                                listener.onSucceed(purchase.orderId)
                            } else {
                                val confirmed = client.confirmPurchase(activePurchase) {
                                    // 发货接口失败
                                    logger.error("confirmPurchase failed", it)
                                    listener.onFailed(
                                        PaymentChannelInternalError(
                                            id,
                                            it
                                        )
                                    )
                                }
                                // Success is reported only when client.confirmPurchase returns
                                // true. Failures arrive through its error lambda.
                                if (confirmed) listener.onSucceed(purchase.orderId)
                            }
                        }
                    }
                }
            }

        })
    }

    private fun List<ActivePurchase>.toPurchaseObject(): List<Purchase> {
        return map {
            val param = JSONObject()
            param.put("orderId", it.order.id)
            param.put("orderToken", it.order.token)
            param.put("token", it.token)
            // Unlike processNewPurchase, which copies the result's count and productType, these
            // are fixed to the string "1" and an empty string here.
            param.put("count", "1")
            param.put("isTest", it.order.isTest)
            param.put("productId", it.product.id)
            param.put("productGuid", it.product.guid)
            param.put("productType", "")
            if (it.purchaseUserParams != null) {
                val purchaseUserParams = JSONObject()
                purchaseUserParams.put(
                    "obfuscatedAccountId",
                    it.purchaseUserParams?.obfuscatedAccountId
                )
                purchaseUserParams.put(
                    "obfuscatedProfileId",
                    it.purchaseUserParams?.obfuscatedProfileId
                )
                param.put("purchaseUserParams", purchaseUserParams)
            }

            Purchase(
                it.purchaseUserParams?.obfuscatedAccountId ?: "",
                "",
                "",
                "",
                it.token,
                id,
                it.order.id,
                0,
                channelExtraData = param.toString(),
                createTime = System.currentTimeMillis()
            )
        }
    }
}
