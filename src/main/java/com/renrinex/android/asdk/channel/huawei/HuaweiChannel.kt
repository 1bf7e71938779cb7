/*
 * Connects the SDK's payment channel interface to the Huawei IAP client. init stores the channel
 * id and app id, then queries owned, unconsumed purchases and hands them to ASDKManager for
 * recovery. confirmPurchase later consumes one of them, using the purchase token kept in its
 * channelExtraData JSON. pay does no purchasing itself: it puts the channel, payment and callback
 * in HuaweiPayActivity's companion fields and starts that activity, which runs the purchase flow.
 * Every IAP client is built from wrapContext, so init must run first for appId to be set.
 */
package com.renrinex.android.asdk.channel.huawei

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri

import com.huawei.hmf.tasks.Task
import com.huawei.hms.iap.Iap
import com.huawei.hms.iap.IapApiException
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseReq
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseResult
import com.huawei.hms.iap.entity.InAppPurchaseData
import com.huawei.hms.iap.entity.OwnedPurchasesReq
import com.huawei.hms.iap.entity.OwnedPurchasesResult
import com.renrinex.android.asdk.base.ASDKPublic
import com.renrinex.android.asdk.base.Payment
import com.renrinex.android.asdk.base.Purchase
import com.renrinex.android.asdk.base.PurchaseConfirmListener
import com.renrinex.android.asdk.core.ASDKManager
import com.renrinex.android.asdk.core.log.LoggerFactory

import app.appid.AppIdPackageManager
import app.text.ChannelInitParams
import app.text.PayChannel
import app.text.PurchaseCallback

import org.json.JSONObject

class HuaweiChannel : PayChannel, ASDKPublic {
    companion object {

        /**
         * These are keys of the developer payload JSON. HuaweiPayActivity writes it into each
         * purchase request, and handleOwnedPurchases reads it back when recovering purchases.
         */
        internal const val KEY_ORDER_ID = "orderId"
        internal const val KEY_USER_ID = "userId"
        internal const val KEY_CUSTOM_DATA = "customData"
        internal const val KEY_IN_APP_PURCHASE_DATA = "inAppPurchaseData"

        private val logger = LoggerFactory.getLogger("HuaweiChannel")

        /**
         * Kept in the companion, so every instance and HuaweiPayActivity share it through
         * wrapContext. It stays empty until init sets it, and the last init call wins.
         */
        private var appId: String = ""

        /**
         * Wraps the context so that the IapClient sees a package manager carrying the configured app id.
         */
        fun wrapContext(context: Context): Context {
            // The wrapper forwards everything to the given context except getPackageManager. That
            // method reads appId each time it is called, not when the wrapper is created.
            return object : ContextWrapper(context) {
                override fun getPackageManager(): PackageManager {
                    return AppIdPackageManager(this, context.packageManager, "appid=$appId")
                }
            }
        }
    }

    private var channelId: Long = 0
    override fun getId(): Long = channelId

    private val emptyJson = JSONObject()

    override fun init(id: Long, context: Context, params: ChannelInitParams) {
        channelId = id
        // A missing app_id entry becomes an empty string, and any other value is converted with
        // toString.
        appId = (params.customParams["app_id"] ?: "").toString()
        // Recovery starts only once appId is set, because the IAP client built there depends on
        // it.
        checkPurchasesNeedRecover()
    }

    override fun onActivityResume(activity: Activity) {
    }

    override fun onActivityPause(activity: Activity) {
    }

    override fun onOutsidePayCallback(context: Context, data: Uri) {
    }

    override fun checkPurchasesNeedRecover() {
        val client = Iap.getIapClient(wrapContext(ASDKManager.app))

        val ownedPurchasesReq = OwnedPurchasesReq()
        ownedPurchasesReq.priceType = 0
        // Only a successful query is passed on. A failure is just logged, so nothing is recovered
        // on that pass.
        val task: Task<OwnedPurchasesResult> = client.obtainOwnedPurchases(ownedPurchasesReq)
        //Asynchronously call the obtainOwnedPurchases API.
        task.addOnSuccessListener { result: OwnedPurchasesResult? ->
            //If the request is successful, use result.getInAppPurchaseDataList() to obtain the list of all non-consumed products owned by the user.
            //Deserialize each piece of InAppPurchaseData from the product list.
            handleOwnedPurchases(this@HuaweiChannel, result!!)
        }.addOnFailureListener { e: Exception ->
            logPurchaseQueryFailure(e)
        }
    }

    override fun confirmPurchase(purchase: Purchase, listener: PurchaseConfirmListener) {
        Iap.getIapClient(wrapContext(ASDKManager.app)).run {
            val consumeOwnedPurchaseReq = ConsumeOwnedPurchaseReq()
            try {
                // channelExtraData is the raw purchase JSON stored when the purchase was made or
                // recovered. A null value becomes an empty string, which the JSONObject
                // constructor rejects, so the listener fails and no consume request is sent.
                val purchaseInfo = JSONObject(purchase.channelExtraData ?: "")
                // optString returns an empty string when the key is absent, so the request then
                // goes out with an empty token.
                consumeOwnedPurchaseReq.purchaseToken = purchaseInfo.optString("purchaseToken") ?: ""
            } catch (e: Exception) {
                listener.onFailed(e)
                return
            }
            // The listener hears of success or failure from the task callbacks, not from this
            // method.
            val task: Task<ConsumeOwnedPurchaseResult> = consumeOwnedPurchase(consumeOwnedPurchaseReq)
            //Asynchronously call the consumeOwnedPurchase API.
            task.addOnSuccessListener { result: ConsumeOwnedPurchaseResult? ->
                //The consumption is complete.
                notifyPurchaseConfirmed(listener, purchase, result!!)
            }.addOnFailureListener { e: Exception ->
                notifyConfirmFailed(listener, e)
            }
        }
    }

    override fun pay(context: Context, payment: Payment, listener: PurchaseCallback) {
        // These static fields are how the payment reaches HuaweiPayActivity, so they must be set
        // before startActivity.
        HuaweiPayActivity.channel = this
        HuaweiPayActivity.payment = payment
        HuaweiPayActivity.listener = listener

        val intent = Intent(context, HuaweiPayActivity::class.java)
        // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a context that
        // is not an activity.
        if (context !is Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }

    private fun handleOwnedPurchases(channel: HuaweiChannel, result: OwnedPurchasesResult) {
        //obtain list.
        val inAppPurchaseDataList = result.inAppPurchaseDataList
        val purchases = ArrayList<Purchase>(inAppPurchaseDataList.size)
        // The index pairs each purchase JSON with the signature at the same position in
        // inAppSignature.
        for ((index, value) in inAppPurchaseDataList.withIndex()) {
            val inAppData = InAppPurchaseData(value)
            // A payload that is not a JSON object falls back to the shared empty object. The order
            // id and user id then become empty strings instead of the whole recovery failing.
            val developerPayload = try {
                JSONObject(inAppData.developerPayload)
            } catch (e: Exception) {
                emptyJson
            }
            // The order id and user id come from the payload, the signature from the parallel list
            // and the IAP order id from the purchase data. The raw JSON is kept as
            // channelExtraData so confirmPurchase can later read the purchase token from it.
            val purchase = Purchase(
                developerPayload.optString(KEY_ORDER_ID) ?: "",
                inAppData.productId,
                developerPayload.optString(KEY_USER_ID) ?: "",
                "",
                result.inAppSignature[index],
                channel.getId(),
                inAppData.orderID,
                0,
                channelExtraData = value,
                createTime = System.currentTimeMillis(),
            )
            purchases += purchase
        }
        // The whole list, even when it is empty, is handed over in one call.
        ASDKManager.tryRecoverPurchases(channel, purchases)
    }

    private fun notifyPurchaseConfirmed(
        listener: PurchaseConfirmListener,
        purchase: Purchase,
        result: ConsumeOwnedPurchaseResult
    ) {
        // Only the SDK order id is reported, and the consume result is not inspected.
        listener.onSucceed(purchase.orderId)
    }

    private fun notifyConfirmFailed(listener: PurchaseConfirmListener, e: Exception) {
        // IAP errors are wrapped so their status code and message appear in the exception text.
        // Other errors pass through unchanged.
        if (e is IapApiException) {
            val status = e.status
            listener.onFailed(HuaweiChannelPayException(e.statusCode, status.errorString, e))
        } else {
            //Other external errors
            listener.onFailed(e)
        }
    }

    private fun logPurchaseQueryFailure(e: Exception) {
        e.printStackTrace()
        logger.error("getPurchases failed", e)
    }
}
