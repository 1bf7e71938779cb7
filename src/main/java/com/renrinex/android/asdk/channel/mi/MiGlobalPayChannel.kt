/*
 * Connects an ASDK payment channel to the Xiaomi billing client: init creates and connects the
 * client, starts a recovery scan and loads SKU details for the server's product ids. pay launches
 * the billing flow with the SDK order id written into the purchase's profile id.
 * purchasesUpdatedListener then matches returned purchases to the stored payment by that id and
 * reports to the stored callback. Purchases that do not match, and unconsumed purchases found by
 * checkPurchasesNeedRecover, go to ASDKManager.tryRecoverPurchases. confirmPurchase later consumes
 * a purchase by its token. Every billing call dereferences billingClient, so init must run before
 * any other method.
 */
package com.renrinex.android.asdk.channel.mi

import android.app.Activity
import android.content.Context
import android.net.Uri
import app.asdk.AsdkPrefs
import app.text.ChannelInitParams
import app.text.PayChannel
import app.text.PurchaseCallback
import com.renrinex.android.asdk.base.ASDKPublic
import com.renrinex.android.asdk.base.Payment
import com.renrinex.android.asdk.base.PaymentCanceledException
import com.renrinex.android.asdk.base.PaymentChannelInternalError
import com.renrinex.android.asdk.base.Purchase
import com.renrinex.android.asdk.base.PurchaseConfirmListener
import com.renrinex.android.asdk.base.ValueGetListener
import com.renrinex.android.asdk.core.ASDKManager
import com.renrinex.android.asdk.core.log.LoggerFactory
import com.renrinex.android.asdk.core.net.entity.Product
import com.xiaomi.billingclient.api.BillingClient
import com.xiaomi.billingclient.api.BillingClientStateListener
import com.xiaomi.billingclient.api.BillingFlowParams
import com.xiaomi.billingclient.api.BillingResult
import com.xiaomi.billingclient.api.PurchasesUpdatedListener
import com.xiaomi.billingclient.api.SkuDetails
import com.xiaomi.billingclient.api.SkuDetailsParams
import org.json.JSONObject

/**
 * Keeps one pending payment at a time. Each pay call replaces payment and payListener, and a
 * purchase update of its order goes to the latest pair.
 */
class MiGlobalPayChannel : PayChannel, ASDKPublic {

    /**
     * Set in init. Returned by getId and stamped into recovered purchases and channel errors.
     */
    private var channelId: Long = 0

    /**
     * Keyed by SKU id. Filled only by querySkuDetails and read by pay; a missing entry makes pay
     * fall back to a bare SkuDetails.
     */
    private val skuDetailsMap = HashMap<String, SkuDetails>()

    /**
     * Set by pay and never cleared, so the purchase listener reports to the last pay call's
     * callback.
     */
    private var payListener: PurchaseCallback? = null
    private var payment: Payment? = null

    /**
     * Created in init; the !! uses throw NullPointerException if init has not run.
     */
    private var billingClient: BillingClient? = null

    /**
     * 检测本地的支付是否完成了.
     */
    override fun checkPurchasesNeedRecover() {
        logger.error("=====checkPurchasesNeedRecover======mi")
        // Runs asynchronously; results arrive in the callback, not before this method returns.
        billingClient!!.queryPurchasesAsync("inapp") { result, purchaseList ->
            when (result.responseCode) {
                // Only response code 0 starts recovery; any other code is just logged.
                0 -> {
                    logger.error("=====queryPurchasesAsync======ok, 开始确认:" + purchaseList.size)
                    if (purchaseList.isNotEmpty()) {
                        for (purchase in purchaseList) {
                            logger.error(
                                "=====queryPurchasesAsync======id:" + purchase.orderId
                                        + ", token:" + purchase.purchaseToken
                                        + ",obfuscatedProfileId:" + purchase.obfuscatedProfileId
                            )
                            // Takes the first SKU, or "" when the purchase has no SKUs.
                            val productId = if (purchase.skus != null && purchase.skus!!.isNotEmpty()) {
                                purchase.skus!!.elementAt(0)
                            } else ""
                            // A one-element list, so each purchase is handed to
                            // tryRecoverPurchases in its own call.
                            val purchases = listOf(purchase).map { storePurchase ->
                                val extraData = JSONObject().apply {
                                    put("purchaseToken", storePurchase.purchaseToken)
                                    put("in_app_signature", storePurchase.signature)
                                    put("order_id", storePurchase.orderId)
                                    put("productId", productId)
                                }
                                // The SDK order id is read back from the profile-id field that pay
                                // set; the store's own order id goes in a later argument and into
                                // extraData as order_id.
                                Purchase(
                                    orderId = purchase.obfuscatedProfileId ?: "",// orderid is here
                                    productId, "", "", storePurchase.purchaseToken ?: "", getId(),
                                    storePurchase.orderId ?: "",
                                    0,
                                    channelExtraData = extraData.toString(),
                                    createTime = System.currentTimeMillis()
                                )
                            }
                            ASDKManager.tryRecoverPurchases(this@MiGlobalPayChannel, purchases)
                        }
                    }
                }

                else -> {
                    logger.debug("=====checkPurchasesNeedRecover======mi----done-fail---" + result.responseCode)
                }
            }
        }
    }

    override fun confirmPurchase(purchase: Purchase, listener: PurchaseConfirmListener) {
        logger.error("=====confirmPurchase=start=====orderId:" + purchase.orderId + ",token:" + purchase.token)
        // Consumes by purchase token. The listener gets the SDK order id on success, not the store
        // order id.
        billingClient!!.consumeAsync(purchase.token) { result, outToken ->
            if (result.responseCode == 0) {
                logger.debug("确认成功，您可再次发起购买, token:" + purchase.token + ",orderId:" + purchase.orderId + ", productId:" + purchase.productId)
                listener.onSucceed(purchase.orderId)
            } else {
                // A failure keeps the response code and debug message, for example code 7 with
                // message "x" gives "code=7, msg=x".
                listener.onFailed(MiChannelPayException(result.responseCode, result.debugMessage, Throwable(result.debugMessage)))
            }
        }
    }

    override fun getId(): Long {
        return channelId
    }

    override fun init(channelId: Long, context: Context, params: ChannelInitParams) {
        this.channelId = channelId
        // The client is built from ASDKManager.app rather than the passed context, and all
        // purchase updates go to purchasesUpdatedListener.
        val appId = params.customParams["app_id"]?.toString()
        // 连接客户端
        billingClient = BillingClient.newBuilder(ASDKManager.app)
            .setListener(this.purchasesUpdatedListener).build()
        // Connection completes asynchronously; onBillingSetupFinished runs the recovery scan
        // again.
        billingClient!!.startConnection(this.billingClientStateListener)

        // Runs right after startConnection, before setup has finished; the scan in
        // onBillingSetupFinished repeats it.
        checkPurchasesNeedRecover()

        // 开始请求数据
        logger.debug("start requestForData goods")
        ASDKManager.getProducts(object : ValueGetListener<List<Product>> {
            override fun onFailed(throwable: Throwable) {
                // On failure nothing is queried, so skuDetailsMap stays as it was and pay uses
                // bare SkuDetails.
                logger.debug("requestForData,error:" + throwable.message)
            }

            override fun onSucceed(goods: List<Product>) {

                logger.debug("requestForData,good done,size:" + goods.size)
                val ids = ArrayList<String>()
                for (good in goods) {
                    ids.add(good.id)
                    logger.debug("requestForData,good:" + good.id)
                }
                // Only product ids are passed; the map is filled later when the async query
                // returns.
                querySkuDetails(ids)
            }

        })


    }

    override fun onActivityResume(activity: Activity) {
    }

    override fun onActivityPause(activity: Activity) {
    }

    /**
     * Does nothing here; payment results only come through purchasesUpdatedListener.
     */
    override fun onOutsidePayCallback(context: Context, data: Uri) {
    }

    override fun pay(context: Context, payment: Payment, payListener: PurchaseCallback) {
        logger.debug("start pay product:" + payment.productId + ", orderId:" + payment.orderId)
        var skuDetails = skuDetailsMap[payment.productId]
        // With no queried details, a SkuDetails carrying only the product id is still sent to the
        // billing flow.
        if (skuDetails == null) {
            logger.debug("no such sku :" + payment.productId + ", orderId:" + payment.orderId)
            skuDetails = SkuDetails().apply {
                this.sku = payment.productId
            }
        }
        // Stored before launching so the purchase listener can match the result. The pair is kept
        // even when the context check below fails.
        this.payListener = payListener
        this.payment = payment


        val flowParams = BillingFlowParams.newBuilder()
            .setSkuDetails(skuDetails)
            .setObfuscatedProfileId(this.payment!!.orderId)
            .build()
        // Billing needs an Activity; any other context fails at once without launching.
        if (context is Activity) {
            logger.debug("start launchBillingFlow:" + flowParams.obfuscatedProfileId)
            billingClient!!.launchBillingFlow(context, flowParams)
        } else {
            payListener.onFailed(Throwable("pay context must be Activity, orderId:" + this.payment!!.orderId))
        }
    }

    private val purchasesUpdatedListener =
        PurchasesUpdatedListener { result, purchases ->
            val responseCode = result.responseCode
            logger.debug("currentThread.name = " + Thread.currentThread().name)
            logger.debug("onPurchasesUpdated.code = $responseCode")
            when (responseCode) {
                // A success code with a null or empty list reports nothing to the listener.
                0 -> if (purchases != null && purchases.size > 0) {
                    purchases.forEach { purchase ->
                        // Only the purchase of the stored payment's order goes to the pay
                        // listener. Any other one (or any, when pay has not run on this instance,
                        // e.g. a pending purchase finishing after a restart) is left to recovery.
                        val payment = this@MiGlobalPayChannel.payment
                        // For example, if pay stored order "A" and a purchase carries "B", the
                        // listener is skipped. A full recovery scan re-queries all unconsumed
                        // purchases, and it runs once per unmatched purchase.
                        if (payment == null || purchase.obfuscatedProfileId != payment.orderId) {
                            checkPurchasesNeedRecover()
                            return@forEach
                        }
                        val jo = JSONObject().apply {
                            put("purchaseToken", purchase.purchaseToken)
                            put("in_app_signature", purchase.signature)
                            put("order_id", purchase.orderId)
                            // productId comes from the stored payment, not from the purchase's
                            // skus.
                            put("productId", payment.productId)
                        }
                        logger.debug("支付成功, order_id:" + purchase.orderId)
                        // payment and payListener are not cleared here, so a later update with the
                        // same order id reaches the same callback again.
                        payListener?.onSuccess(Purchase.fromPayment(payment, purchase.purchaseToken, payment.orderId, jo.toString()))

                    }
                }

                // Code 1 is reported as cancellation, with the stored order id or "" when pay
                // never ran.
                1 -> {
                    logger.debug("支付取消")
                    payListener?.onFailed(PaymentCanceledException(this.payment?.orderId ?: "", null))
                    AsdkPrefs.putString(ASDKManager.app, "", "")
                }

                // Code 10 is only logged; the pay callback gets neither success nor failure.
                10 -> {
                    logger.debug("收银台启动")

                }
                else -> {
                    logger.debug("支付失败:" + result.debugMessage)
                    payListener?.onFailed(
                        PaymentChannelInternalError(
                            getId(),
                            Throwable(result.debugMessage)
                        )
                    )
                    AsdkPrefs.putString(ASDKManager.app, "", "")
                }
            }
        }

    /**
     * 计费服务连接监听
     */
    private val billingClientStateListener: BillingClientStateListener = object : BillingClientStateListener {
        override fun onBillingSetupFinished(billingResult: BillingResult) {
            val code = billingResult.responseCode
            logger.debug("Service.code : $code")
            // The recovery scan below runs whatever the code is, not only on OK.
            if (code == BillingClient.BillingResponseCode.OK) {
                logger.debug("on bind success.${Thread.currentThread().name}")
            }

            logger.debug("onBillingSetupFinished:" + billingResult.debugMessage)
            checkPurchasesNeedRecover()
        }

        // No reconnect is attempted here; later billing calls rely on the client as it stands.
        override fun onBillingServiceDisconnected() {
            logger.debug("onBillingServiceDisconnected")
        }

    }

    /**
     * Replaces the cached details with those for the given ids. It is called once per successful
     * product fetch in init.
     */
    private fun querySkuDetails(ids: List<String>) {
        logger.debug("querySkuDetails start:" + ids.size)
        val skuParams = SkuDetailsParams.newBuilder()
            .setSkusList(ids)
            .setType(BillingClient.SkuType.INAPP).build()
        billingClient!!.querySkuDetailsAsync(skuParams) { billingResult, skuDetailsList ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                if (!skuDetailsList.isNullOrEmpty()) {
                    logger.debug("bill skuDetailsList is ok:" + skuDetailsList.size)

                    // Clearing happens only when a non-empty list arrives, so an error or empty
                    // response keeps the earlier entries.
                    skuDetailsMap.clear()
                    skuDetailsList.forEach {
                        // Null entries are skipped instead of stored.
                        if (it != null) {
                            skuDetailsMap[it.sku] = it
                            logger.debug("skuDetailsList add:" + it.sku)
                        }
                    }
                } else {
                    logger.debug("bill skuDetailsList is null")
                }
            } else {
                logger.warn("get error:" + billingResult.debugMessage)
            }
        }
    }


    companion object {
        const val KEY_ORDER_ID = "orderId"
        const val KEY_USER_ID = "userId"
        const val KEY_IN_APP_PURCHASE_DATA = "inAppPurchaseData"
        const val KEY_CUSTOM_DATA = "customData"

        /**
         * One logger for the class, shared by all instances and by the listener objects.
         */
        private val logger = LoggerFactory.getLogger("MiGlobalPayChannel")
    }
}
