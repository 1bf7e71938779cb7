/*
 * Connects the app's payments to the RuStore billing client, whose single client is shared in the
 * companion object. init creates the client, checks purchase availability, starts recovery of paid
 * purchases and registers this object for activity lifecycle callbacks. pay starts a purchase and
 * arms a main-thread timeout that offers to open the store app when only the billing activity
 * appeared. Results go through companion helpers that drop superseded attempts using payCounter,
 * and every final result clears pendingOrderId. Lifecycle callbacks track the billing and paylib
 * activities and, after a store launch, either rerun pay or report cancellation.
 */
package com.renrinex.android.asdk.channel.rustore

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import app.activity.window.ContinuationUtil
import app.activity.window.WindowCallbackWrapper
import app.text.ChannelInitParams
import app.text.PayChannel
import app.text.PurchaseCallback
import app.config.RainbowConfigUtils
import app.briviro.BriviRoHelper
import app.executor.HandlerHolder
import app.purchase.report.PurchaseReporter
import com.renrinex.android.asdk.base.ASDKPublic
import com.renrinex.android.asdk.base.ChannelInitializeException
import com.renrinex.android.asdk.base.OrderNotFoundException
import com.renrinex.android.asdk.base.Payment
import com.renrinex.android.asdk.base.PaymentCanceledException
import com.renrinex.android.asdk.base.PaymentChannelInternalError
import com.renrinex.android.asdk.base.ProductNotFoundException
import com.renrinex.android.asdk.base.Purchase
import com.renrinex.android.asdk.base.PurchaseConfirmListener
import com.renrinex.android.asdk.core.ASDKManager
import com.renrinex.android.asdk.core.R
import com.renrinex.android.asdk.core.log.LoggerFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import ru.jalnotro.sdk.exception.UnknownPaymentException
import ru.rustore.sdk.billingclient.RuStoreBillingClient
import ru.rustore.sdk.billingclient.RuStoreBillingClientFactory
import ru.rustore.sdk.billingclient.model.purchase.PaymentResult
import ru.rustore.sdk.billingclient.model.purchase.PurchaseAvailabilityResult
import ru.rustore.sdk.billingclient.model.purchase.PurchaseState
import ru.rustore.sdk.billingclient.provider.logger.ExternalPaymentLogger
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import ru.rustore.sdk.billingclient.model.purchase.Purchase as RuPurchase

class RustoreChannel : PayChannel, ASDKPublic, Application.ActivityLifecycleCallbacks {

    /**
     * Set by init and reported as this channel's id in every error and recovered purchase.
     */
    private var channelId: Long = 0
    /**
     * Together with payment and payContext, saved only when the user agrees to open the store app,
     * so the lifecycle callbacks can retry or cancel that payment later.
     */
    private var payListener: PurchaseCallback? = null
    private var payment: Payment? = null
    private var payContext: Context? = null
    /**
     * Set once a non-billing activity stops after the store launch, which tells onActivityResumed
     * not to report a cancellation.
     */
    private var payReturned = false
    /**
     * True only between the store-launch button and the next lifecycle callback that consumes the
     * saved payment.
     */
    private var payLaunched = false
    private var paylibActivity: Activity? = null
    private var billingActivity: Activity? = null
    private var timeoutRunnable: Runnable? = null
    /**
     * Incremented by each pay and by the store-launch button; result handlers compare their
     * snapshot with it to ignore stale attempts.
     */
    private var payCounter: Int = 0
    /**
     * Start time of the current pay, so page-launch reports carry elapsed milliseconds, e.g.
     * launch at 1000 and page at 3500 reports 2500.
     */
    private var launchTime: Long = 0L
    private val logger = LoggerFactory.getLogger("RChannel")
    /**
     * Order of the purchase in flight; recovery skips it so the running attempt is not deleted or
     * recovered twice.
     */
    private var pendingOrderId: String = ""

    // forwards the billing SDK's log output to the channel logger
    private val paymentLogger = object : ExternalPaymentLogger {
        // Verbose and debug messages both go to debug level; the message lambda is evaluated on
        // every call, whatever the level.
        override fun v(ex: Throwable?, message: () -> String) {
            logger.debug(message(), ex)
        }

        override fun d(ex: Throwable?, message: () -> String) {
            logger.debug(message(), ex)
        }

        override fun w(ex: Throwable?, message: () -> String) {
            logger.warn(message(), ex)
        }

        override fun e(ex: Throwable?, message: () -> String) {
            logger.error(message(), ex)
        }

        override fun i(ex: Throwable?, message: () -> String) {
            logger.info(message(), ex)
        }
    }

    override fun getId(): Long = channelId

    /**
     * Returns without doing anything before init. Otherwise it fetches the store's purchases,
     * deletes unfinished ones, and hands the paid ones to ASDKManager for recovery.
     */
    override fun checkPurchasesNeedRecover() {
        val client = billingClientRu ?: return
        client.purchases.purchases
            .addOnSuccessListener { purchases ->
                val validPurchases = ArrayList<RuPurchase>()
                for (purchase in purchases) {
                    if (purchase.orderId == pendingOrderId) {
                        continue
                    }
                    when (purchase.purchaseState) {
                        PurchaseState.INVOICE_CREATED, PurchaseState.CREATED -> {
                            // Purchases still at invoice or creation stage are deleted without
                            // waiting for the result; one with no purchaseId is skipped by
                            // continue.
                            client.purchases.deletePurchase(purchase.purchaseId ?: continue)
                        }

                        PurchaseState.PAID -> {
                            validPurchases.add(purchase)
                        }

                        else -> {
                            // skip
                        }
                    }
                }
                // The extra JSON keeps the store ids so confirmPurchase can later read purchaseId.
                // The product, user and price positions, which onPaymentResult fills from the
                // Payment, stay empty here, and the first numeric field is 0 where onPaymentResult
                // passes 1.
                val recovered = validPurchases.map { purchase ->
                    val extraData = JSONObject()
                    extraData.put("orderId", purchase.orderId)
                    extraData.put("invoiceId", purchase.invoiceId)
                    extraData.put("productId", purchase.productId)
                    extraData.put("purchaseId", purchase.purchaseId)
                    extraData.put("subscriptionToken", purchase.subscriptionToken)
                    Purchase(
                        purchase.orderId ?: "",
                        "",
                        "",
                        "",
                        purchase.subscriptionToken ?: "",
                        getId(),
                        purchase.orderId ?: "",
                        0,
                        0,
                        extraData.toString(),
                        System.currentTimeMillis()
                    )
                }
                // All paid purchases go over in one call, even when the list is empty.
                ASDKManager.tryRecoverPurchases(this, recovered)
            }
            .addOnFailureListener { err ->
                err.printStackTrace()
                logger.error("getPurchases failed", err)
            }
    }

    /**
     * Confirms a paid store purchase, reporting the orderId on success. Before init it fails at
     * once with PaymentChannelInternalError.
     */
    override fun confirmPurchase(purchase: Purchase, listener: PurchaseConfirmListener) {
        val client = billingClientRu ?: run {
            listener.onFailed(PaymentChannelInternalError(getId(), IllegalStateException("channel not initialized")))
            return
        }
        // Runs in an IO coroutine so the purchaseId lookup below can suspend until the store
        // task's listener resumes it.
        CoroutineScope(Dispatchers.IO).launch {
            val purchases = client.purchases
            // Null extra data parses as an empty object; malformed data gives null. In both cases
            // no purchaseId is found and the lookup by orderId runs.
            val extra = try {
                JSONObject(purchase.channelExtraData ?: "{}")
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
            // optString returns an empty string when the key is absent, which the following
            // isNullOrEmpty check treats the same as null.
            var storePurchaseId = extra?.optString("purchaseId")
            // Without a stored "purchaseId", the purchaseId is looked up among the store's
            // purchases by orderId. No match or an empty id fails with OrderNotFoundException.
            if (storePurchaseId.isNullOrEmpty()) {
                try {
                    storePurchaseId = suspendCancellableCoroutine<String> { continuation ->
                        purchases.purchases.addOnSuccessListener {
                            val match = it.firstOrNull { it.orderId == purchase.orderId }
                            val purchaseId = match?.purchaseId
                            if (purchaseId.isNullOrEmpty()) {
                                continuation.resumeWithException(OrderNotFoundException(purchase.orderId))
                            } else {
                                continuation.resume(purchaseId)
                            }
                        }.addOnFailureListener { ContinuationUtil.resumeWithError(continuation, it) }
                    }
                } catch (e: Throwable) {
                    // Lookup errors, including the OrderNotFoundException raised above, reach the
                    // listener here and end the coroutine.
                    listener.onFailed(e)
                    return@launch
                }
            }
            if (!storePurchaseId.isNullOrEmpty()) {
                // The purchase's channelExtraData is passed along with the id, and the outcome
                // goes straight to the listener.
                purchases.confirmPurchase(storePurchaseId, purchase.channelExtraData)
                    .addOnSuccessListener {
                        listener.onSucceed(purchase.orderId)
                    }.addOnFailureListener {
                        listener.onFailed(it)
                    }
            } else {
                listener.onFailed(OrderNotFoundException(purchase.orderId))
            }
        }
    }

    @Throws(ChannelInitializeException::class)
    override fun init(channelId: Long, context: Context, initParams: ChannelInitParams) {
        val appId = initParams.customParams["app_id"]?.toString()
        if (appId.isNullOrEmpty()) {
            throw ChannelInitializeException()
        }
        this.channelId = channelId
        // The client gets the app id, a value built from the package name plus ".arcb", a lambda
        // supplying paymentLogger and the enabled flag from initParams.
        billingClientRu = RuStoreBillingClientFactory.create(
            context,
            appId,
            context.packageName + ".arcb",
            null,
            { paymentLogger },
            initParams.enabled
        )
        val client = billingClientRu ?: return
        // Only a successful availability check starts recovery; its result is not inspected, and a
        // failure is passed to ignoreError.
        client.purchases.checkPurchasesAvailability()
            .addOnSuccessListener(this::onPurchaseAvailability)
            .addOnFailureListener(::ignoreError)
        (context.applicationContext as Application).registerActivityLifecycleCallbacks(this)
    }

    /**
     * The availability result is not read; any success triggers recovery.
     */
    private fun onPurchaseAvailability(it: PurchaseAvailabilityResult) {
        checkPurchasesNeedRecover()
    }

    override fun onActivityPause(activity: Activity) {

    }

    override fun onActivityResume(activity: Activity) {

    }

    override fun onActivityPaused(activity: Activity) {
        logger.debug("activity paused: ${activity.javaClass.name}")
    }

    /**
     * Both store activities are recognized by a substring of their class name.
     */
    override fun onActivityCreated(activity: Activity, bundle: Bundle?) {
        logger.debug("activity created: ${activity.javaClass.name}")
        if (activity.javaClass.name.contains("RuStoreBillingClientActivity")) {
            billingActivity = activity
            // The wrapper gets a lambda that reports page-launch code "2" with the time since
            // launchTime.
            activity.window.callback = WindowCallbackWrapper(activity) {
                PurchaseReporter.reportChannelPayPageLaunch(getId(), "2",
                    System.currentTimeMillis() - launchTime
                )
            }
        } else if (activity.javaClass.name.contains("PaylibNativeActivity")) {
            // Only while a timeout is pending is it cancelled and code "0" reported; the field is
            // left set.
            timeoutRunnable?.let {
                HandlerHolder.getMainHandler().removeCallbacks(it)
                PurchaseReporter.reportChannelPayPageLaunch(getId(), "0",
                    System.currentTimeMillis() - launchTime
                )
            }
            paylibActivity = activity
        }
    }

    override fun onActivityStarted(activity: Activity) {
        logger.debug("activity started: ${activity.javaClass.name}")
    }

    /**
     * Runs only after a store launch. If no stopped activity marked the payment as returned, the
     * saved listener gets a cancellation with the orderId, or an empty one when it is null. The
     * saved state is then cleared either way, so this happens once.
     */
    override fun onActivityResumed(activity: Activity) {
        logger.debug("activity resumed: ${activity.javaClass.name}")
        if (payLaunched) {
            val payCtx = payContext
            val payment = payment
            val payListener = payListener
            // back from the store without it taking over the payment
            if (!payReturned && payCtx != null && payment != null && payListener != null) {
                payListener.onFailed(PaymentCanceledException(payment.orderId.orEmpty(), null))
                pendingOrderId = ""
            }
            payReturned = false
            payLaunched = false
            this.payment = null
            this.payListener = null
            payContext = null
        }
    }

    override fun onActivityStopped(activity: Activity) {
        logger.debug("activity stopped: ${activity.javaClass.name}")
        // Unlike the other callbacks, this compares the full class name exactly, so only the
        // billing client activity is excluded.
        if (payLaunched && activity.javaClass.name != RUSTORE_ACTIVITY_NAME) {
            payReturned = true
            val paymentCopy = payment
            val listenerCopy = payListener
            val contextCopy = payContext
            if (paymentCopy != null && listenerCopy != null && contextCopy != null) {
                // Reruns pay with the saved payment. pay raises payCounter, so late results of the
                // earlier attempt are dropped.
                pay(contextCopy, paymentCopy, listenerCopy)
            }
            payLaunched = false
            payment = null
            payListener = null
            payContext = null
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, bundle: Bundle) {

    }

    /**
     * Closing the billing page cancels the pending timeout so its dialog cannot appear afterwards;
     * timeoutRunnable itself is not cleared.
     */
    override fun onActivityDestroyed(activity: Activity) {
        logger.debug("activity destroy: ${activity.javaClass.name}")
        if (activity.javaClass.name.contains("RuStoreBillingClientActivity")) {
            billingActivity = null
            timeoutRunnable?.let {
                HandlerHolder.getMainHandler().removeCallbacks(it)
            }
        } else if (activity.javaClass.name.contains("PaylibNativeActivity")) {
            paylibActivity = null
        }
    }

    override fun onOutsidePayCallback(context: Context, data: Uri) {

    }

    /**
     * Starts a purchase of quantity 1 and reports through listener, unless a newer attempt
     * supersedes it first.
     */
    override fun pay(
        context: Context,
        payment: Payment,
        listener: PurchaseCallback
    ) {
        // Set before anything else, so recovery running during this attempt skips the order; it is
        // cleared again on the early failure below.
        pendingOrderId = payment.orderId
        // Snapshot taken under the lock; the result handlers compare it with the current counter.
        val thisPayCounter = synchronized(this) {
            ++payCounter
        }
        // A missing or non-numeric cached value falls back to 10000 ms; "15000" waits 15 seconds.
        val timeout = RainbowConfigUtils.getCachedValue("ruPayWaitingDuration")?.toLongOrNull() ?: 10000L
        val client = billingClientRu ?: run {
            listener.onFailed(PaymentChannelInternalError(getId(), IllegalStateException("channel not initialized")))
            pendingOrderId = ""
            return
        }
        val jsonObject = JSONObject()
        // payment.payUrl travels as the purchase payload under the key "hyorderId".
        jsonObject.put("hyorderId", payment.payUrl)
        val channelProductId = payment.channelProductId
        launchTime = System.currentTimeMillis()
        // Activity references and the store flags are reset so the timeout judges only this
        // attempt, and an earlier attempt's timeout is dropped.
        billingActivity = null
        paylibActivity = null
        payLaunched = false
        payReturned = false
        timeoutRunnable?.let { HandlerHolder.getMainHandler().removeCallbacks(it) }
        // if the payment page has not shown up in time, offer to open the store app
        timeoutRunnable = object : Runnable {
            override fun run() {
                // Clears the field first, so later removeCallbacks calls do nothing for this
                // runnable.
                timeoutRunnable = null
                // The dialog appears only when the billing activity exists but no paylib activity
                // was created; then code "1" is reported.
                if (paylibActivity == null && billingActivity != null) {
                    logger.debug("pay start failed")
                    PurchaseReporter.reportChannelPayPageLaunch(getId(), "1",
                        System.currentTimeMillis() - launchTime
                    )
                    BriviRoHelper.postCustomEvent("store_launch_dialog_show", mutableMapOf("target_package_name" to "ru.vk.store"))
                    // The dialog is attached to the billing activity and cannot be cancelled, so
                    // only a button dismisses it.
                    AlertDialog.Builder(billingActivity)
                        .setTitle(R.string.rustore_payment_timeout_dialog_title)
                        .setMessage(R.string.rustore_payment_timeout_dialog_content)
                        .setPositiveButton(R.string.yes) { _, _ ->
                            payCounter++
                            payLaunched = true
                            this@RustoreChannel.payment = payment
                            payListener = listener
                            payContext = context
                            PurchaseReporter.reportStoreLaunchDialogClick(true)
                            try {
                                // Any exception from resolving or starting the store app's launch
                                // intent is swallowed, so the payment then stays pending in the
                                // saved state.
                                context.startActivity(context.packageManager.getLaunchIntentForPackage("ru.vk.store"))
                            } catch (_: Exception) {

                            }
                        }
                        .setNegativeButton(R.string.no) { _, _ ->
                            PurchaseReporter.reportStoreLaunchDialogClick(false)
                        }
                        .setOnDismissListener {
                            // After either button, the billing activity is finished with RESULT_OK
                            // and an empty intent.
                            billingActivity?.run {
                                setResult(Activity.RESULT_OK, Intent())
                                finish()
                            }
                        }
                        .setCancelable(false)
                        .show()
                } else {
                    logger.debug("pay start succeed")
                }
            }
        }
        // Posted on the main handler, so the dialog code runs on the UI thread after timeout
        // milliseconds.
        HandlerHolder.getMainHandler().postDelayed(timeoutRunnable!!, timeout)
        client.purchases.purchaseProduct(
            channelProductId,
            payment.orderId,
            1,
            jsonObject.toString()
        ).addOnSuccessListener {
            // Both handlers get the counter snapshot so they can tell whether this attempt is
            // still the current one.
            onPaymentResult(this, listener, payment, thisPayCounter, it)
        }.addOnFailureListener {
            onPaymentFailure(this, listener, payment, thisPayCounter, it)
        }
    }

    /**
     * Carries the failure details as a JSON string in the exception message.
     */
    class RCCommonError(private val msg: String) : Exception(msg)

    companion object {
        private const val RUSTORE_ACTIVITY_NAME = "ru.rustore.sdk.billingclient.presentation.RuStoreBillingClientActivity"
        /**
         * Shared by all instances; null until init, and every entry point checks it first.
         */
        internal var billingClientRu: RuStoreBillingClient? = null

        /**
         * Turns a store result into one listener call and clears pendingOrderId, unless a newer
         * attempt has raised payCounter.
         */
        private fun onPaymentResult(
            channel: RustoreChannel,
            listener: PurchaseCallback,
            payment: Payment,
            thisPayCounter: Int,
            result: PaymentResult
        ) {
            // results of a superseded pay attempt are dropped
            if (synchronized(channel) { thisPayCounter != channel.payCounter }) {
                return
            }
            if (result is PaymentResult.Success) {
                // These ids are stored in the Purchase's extra data; confirmPurchase later reads
                // purchaseId from it.
                val extraData = JSONObject()
                extraData.put("orderId", result.orderId)
                extraData.put("invoiceId", result.invoiceId)
                extraData.put("productId", result.productId)
                extraData.put("purchaseId", result.purchaseId)
                extraData.put("subscriptionToken", result.subscriptionToken)
                listener.onSuccess(
                    Purchase(
                        payment.orderId,
                        payment.productId,
                        payment.userId,
                        payment.price,
                        result.subscriptionToken ?: "",
                        payment.channelId,
                        result.orderId ?: "",
                        1,
                        0,
                        extraData.toString(),
                        System.currentTimeMillis()
                    )
                )
                channel.pendingOrderId = ""
            } else if (result is PaymentResult.Cancelled) {
                listener.onFailed(PaymentCanceledException(payment.orderId, null))
                channel.pendingOrderId = ""
            } else if (result is PaymentResult.Failure) {
                val errorCode = result.errorCode
                val failureInfo = JSONObject().apply {
                    put("errorCode", result.errorCode)
                    put("productId", result.productId)
                    put("invoiceId", result.invoiceId)
                    put("orderId", result.orderId)
                    put("purchaseId", result.purchaseId)
                    put("quantity", result.quantity)
                }
                // Error code 40005 becomes ProductNotFoundException for the channel product id;
                // any other code wraps the failure JSON in PaymentChannelInternalError.
                val innerErr: Throwable = when (errorCode) {
                    40005 -> {
                        ProductNotFoundException(payment.channelProductId)
                    }
                    else -> {
                        PaymentChannelInternalError(
                            payment.channelId,
                            RCCommonError(failureInfo.toString())
                        )
                    }
                }
                listener.onFailed(innerErr)
                channel.pendingOrderId = ""
            } else {
                // Any other PaymentResult subtype is reported as UnknownPaymentException.
                listener.onFailed(UnknownPaymentException())
                channel.pendingOrderId = ""
            }
        }

        /**
         * Logs the error before the counter check, so failures of superseded attempts are still
         * logged but not reported.
         */
        private fun onPaymentFailure(
            channel: RustoreChannel,
            listener: PurchaseCallback,
            payment: Payment,
            thisPayCounter: Int,
            result: Throwable
        ) {
            channel.logger.error("pay failed", result)
            if (synchronized(channel) { thisPayCounter != channel.payCounter }) {
                return
            }
            val message = result.message

            // The check is case-sensitive: "Payment canceled" becomes a cancellation, but
            // "cancelled" with two l's does not match and is wrapped as an internal error.
            val er = if (message?.contains("canceled") == true) {
                PaymentCanceledException(payment.orderId, null)
            } else {
                PaymentChannelInternalError(
                    payment.channelId,
                    result
                )
            }
            listener.onFailed(er)
            channel.pendingOrderId = ""
        }

        /**
         * Used as the failure listener of the availability check; the error is dropped.
         */
        private fun ignoreError(it: Throwable) {

        }
    }

}
