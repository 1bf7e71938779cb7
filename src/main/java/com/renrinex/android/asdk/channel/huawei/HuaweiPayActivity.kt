/*
 * Runs one purchase for HuaweiChannel.pay, reading the channel, payment and callback from
 * companion fields that pay sets before starting it. onCreate checks the IAP environment. If the
 * account is not signed in and IAP offers a resolution, the sign-in screen is launched first;
 * otherwise a ready environment goes straight to startPurchase. startPurchase creates a purchase
 * intent and launches the IAP payment screen. Both screens answer in onActivityResult, keyed by
 * request code, which ends in success, cancel or failure on the callback, followed by finish.
 */
package com.renrinex.android.asdk.channel.huawei

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.ProgressBar

import com.huawei.hms.iap.Iap
import com.huawei.hms.iap.IapApiException
import com.huawei.hms.iap.IapClient
import com.huawei.hms.iap.entity.InAppPurchaseData
import com.huawei.hms.iap.entity.IsEnvReadyResult
import com.huawei.hms.iap.entity.OrderStatusCode
import com.huawei.hms.iap.entity.PurchaseIntentReq
import com.huawei.hms.iap.entity.PurchaseIntentResult
import com.huawei.hms.iap.util.IapClientHelper
import com.renrinex.android.asdk.base.Payment
import com.renrinex.android.asdk.base.PaymentCanceledException
import com.renrinex.android.asdk.base.PaymentChannelInternalError
import com.renrinex.android.asdk.base.Purchase
import com.renrinex.android.asdk.core.R

import app.text.PurchaseCallback

import org.json.JSONObject

/**
 * 做为处理IAP接口结果的Activity
 */
internal class HuaweiPayActivity : Activity() {

    /**
     * The client is built lazily, once the activity exists, from the wrapped context that carries
     * the app id stored by HuaweiChannel.init.
     */
    private val iapClient by lazy { Iap.getIapClient(HuaweiChannel.wrapContext(this)) }

    private val loadingBar by lazy { findViewById<ProgressBar>(R.id.loading) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_huawei_pay)
        // This starts the chain: environment check, optional sign-in, purchase intent, then the
        // payment screen.
        checkEnvironment()
    }

    /**
     * Overridden without calling super, so the back key does nothing while this activity is shown.
     */
    override fun onBackPressed() {
        //不能直接返回
    }

    override fun finish() {
        super.finish()
        // Clearing here drops the references on every path that finishes. Callbacks that arrive
        // afterwards find listener null and report nothing.
        payment = null
        listener = null
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            REQ_CODE_CHECK_ESCAPE_RESOLVE -> {
                // Only response code 0 continues to the purchase. Any other code, or no result
                // data (the user backed out of sign-in), fails the payment.
                if (data != null && IapClientHelper.parseRespCodeFromIntent(data) == OrderStatusCode.ORDER_STATE_SUCCESS) {
                    startPurchase()
                } else {
                    failPayment(PaymentChannelInternalError(channel?.getId() ?: -1, IllegalStateException("login failed")))
                }

            }

            REQ_CODE_PURCHASE -> {
                // The parsed return code decides between success, cancel and every other outcome.
                val purchaseResultInfo = iapClient.parsePurchaseResultInfoFromIntent(data)
                val returnCode = purchaseResultInfo.returnCode
                val errorMsg = purchaseResultInfo.errMsg
                when (returnCode) {
                    OrderStatusCode.ORDER_STATE_SUCCESS -> {
                        // The local copy keeps the null check valid for the smart cast, because
                        // the companion var could change between the check and its use.
                        val payment = payment
                        if (payment == null) {
                            failPayment(IllegalStateException("Payment is null"))
                        } else {
                            val inAppPurchaseData = InAppPurchaseData(purchaseResultInfo.inAppPurchaseData)
                            // The SDK purchase is built from the pending payment plus the IAP
                            // signature and order id. The raw purchase JSON is kept as
                            // channelExtraData, which confirmPurchase later parses for the
                            // purchase token.
                            listener?.onSuccess(
                                Purchase.fromPayment(
                                    payment,
                                    purchaseResultInfo.inAppDataSignature,
                                    inAppPurchaseData.orderID,
                                    channelExtraData = purchaseResultInfo.inAppPurchaseData
                                )
                            )
                            // finish runs after the callback because it nulls payment and
                            // listener.
                            finish()
                        }
                    }

                    // A cancel is reported as PaymentCanceledException carrying the SDK order id,
                    // not as an internal error.
                    OrderStatusCode.ORDER_STATE_CANCEL -> cancelPayment()

                    else -> failPayment(HuaweiChannelPayException(returnCode, errorMsg, null))
                }
            }
        }
    }

    private fun cancelPayment() {
        // Payment is read before finish clears it. If there is no payment, the order id is empty.
        listener?.onFailed(PaymentCanceledException(payment?.orderId ?: "", null))
        finish()
    }

    private fun checkEnvironment() {
        // With no payment set, for example when the activity starts without pay having run, there
        // is nothing to buy.
        if (payment == null) {
            failPayment(IllegalStateException("Payment is null"))
            return
        }
        // Each outcome of the asynchronous check goes to its own handler, and a cancelled check
        // counts as a user cancel.
        iapClient.isEnvReady()
            .addOnCanceledListener { this.cancelPayment() }
            .addOnFailureListener { this.onEnvCheckFailed(it) }
            .addOnSuccessListener { this.onEnvReady(it) }
    }

    private fun onEnvCheckFailed(e: Exception) {
        if (e is IapApiException) {
            val status = e.status
            // Only a not-signed-in status with a resolution can be recovered. The sign-in screen
            // is launched and its answer comes back under REQ_CODE_CHECK_ESCAPE_RESOLVE. Every
            // other error fails the payment.
            if (status.statusCode == OrderStatusCode.ORDER_HWID_NOT_LOGIN && status.hasResolution()) {
                status.startResolutionForResult(this, REQ_CODE_CHECK_ESCAPE_RESOLVE)
                return
            }
        }
        failPayment(e)
        finish()
    }

    private fun onEnvReady(result: IsEnvReadyResult) {
        // Success of the check is enough, and the result object is not read.
        startPurchase()
    }

    private fun startPurchase() {
        val payment = payment
        if (payment == null) {
            failPayment(IllegalStateException("Payment is null"))
            return
        }
        //调用IAP Kit的接口
        iapClient.createPurchaseIntent(
            PurchaseIntentReq()//创建PurchaseIntentReq实体类对象
                .apply {
                    //设置商品ID
                    productId = payment.channelProductId
                    /*设置商品类型为消耗型商品
                     * IapClient.PriceType.IN_APP_CONSUMABLE ：消耗型商品
                     * IapClient.PriceType.IN_APP_NONCONSUMABLE ：非消耗型商品
                     * IapClient.PriceType.IN_APP_SUBSCRIPTION ：订阅型商品
                     */
                    priceType = IapClient.PriceType.IN_APP_CONSUMABLE
                    // handleOwnedPurchases reads this payload back from the purchase data to
                    // recover the order id and user id of unconsumed purchases. customData is
                    // added only when it is non-empty, so an empty value gives just orderId and
                    // userId.
                    developerPayload = JSONObject().apply {
                        put(HuaweiChannel.KEY_ORDER_ID, payment.orderId)
                        put(HuaweiChannel.KEY_USER_ID, payment.userId)
                        if (!payment.customData.isNullOrEmpty()) {
                            put(HuaweiChannel.KEY_CUSTOM_DATA, payment.customData)
                        }
                    }.toString()
                })//调用createPurchaseIntent接口创建支付订单
            .addOnSuccessListener { result: PurchaseIntentResult ->
                val status = result.status
                // A status with a resolution means the payment screen can be launched, and its
                // result returns through onActivityResult under REQ_CODE_PURCHASE. Without a
                // resolution, the intent result's code and message become the failure.
                if (status.hasResolution()) {
                    //拉起IAP的支付界面
                    status.startResolutionForResult(this, REQ_CODE_PURCHASE)
                } else {
                    failPayment(HuaweiChannelPayException(result.returnCode, result.errMsg, null))
                }
            }.addOnFailureListener { exp: java.lang.Exception ->
                //执行createPurchaseIntent失败
                failPayment(exp)
            }
    }

    private fun failPayment(e: Throwable) {
        // Every failure is wrapped with the channel id, or -1 when no channel is set, and the
        // activity then finishes.
        listener?.onFailed(PaymentChannelInternalError(channel?.getId() ?: -1, e))
        finish()
    }

    companion object {
        /**
         * onActivityResult uses these request codes to tell the sign-in result from the payment
         * result.
         */
        const val REQ_CODE_CHECK_ESCAPE_RESOLVE = 12000
        const val REQ_CODE_PURCHASE = 12001

        /**
         * HuaweiChannel.pay sets these before the activity starts, and finish clears payment and
         * listener.
         */
        internal var channel: HuaweiChannel? = null
        internal var payment: Payment? = null
        internal var listener: PurchaseCallback? = null
    }
}
