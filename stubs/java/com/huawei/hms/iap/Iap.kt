/*
 * Stand-in for Huawei's in-app purchase kit (HMS IAP: the client, its exception and status; the
 * billing service is not rebuilt). It answers unpaid: the environment is ready, nothing is owned,
 * and the pay page ends canceled. Only a test's own call changes that: [Iap.envCode], [Iap.paid],
 * [Iap.own]. Its sign-in and pay pages are intents started for a result; under Robolectric the test
 * (or the example) plays them and hands the intent back as the result's data.
 */
package com.huawei.hms.iap

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import com.huawei.hmf.tasks.Task
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseReq
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseResult
import com.huawei.hms.iap.entity.InAppPurchaseData
import com.huawei.hms.iap.entity.IsEnvReadyResult
import com.huawei.hms.iap.entity.OrderStatusCode
import com.huawei.hms.iap.entity.OwnedPurchasesReq
import com.huawei.hms.iap.entity.OwnedPurchasesResult
import com.huawei.hms.iap.entity.PurchaseIntentReq
import com.huawei.hms.iap.entity.PurchaseIntentResult
import com.huawei.hms.iap.entity.PurchaseResultInfo
import java.util.Collections
import org.json.JSONObject

object Iap {
    const val SIGN_IN_PAGE = "com.huawei.hms.iap.standin.SIGN_IN"
    const val PAY_PAGE = "com.huawei.hms.iap.standin.PAY"

    /** Test hook: isEnvReady fails with this status code unless it is 0 (and the sign-in page answers it). */
    @Volatile
    var envCode = 0

    /** Test hook: the pay page ends paid instead of canceled. */
    @Volatile
    var paid = false

    /** The user's unconsumed purchases: purchase data (JSON) to its signature. */
    val owned: MutableMap<String, String> = Collections.synchronizedMap(LinkedHashMap())
    private var count = 0

    /** Test hook, and the pay page's success: the user owns [productId], bought with [developerPayload]. */
    fun own(productId: String, developerPayload: String): String = synchronized(this) {
        val n = ++count
        val data = JSONObject().put("orderId", "hw-order-$n").put("productId", productId)
            .put("developerPayload", developerPayload).put("purchaseToken", "hw-token-$n").toString()
        owned[data] = "hw-signature-$n"
        data
    }

    /** The client reads the app id that the app's meta-data gives HMS. */
    fun getIapClient(context: Context) = IapClient(
        context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            .metaData?.getString("com.huawei.hms.client.appid")
    )
}

class IapClient internal constructor(private val appId: String?) {
    object PriceType {
        const val IN_APP_CONSUMABLE = 0
    }

    fun isEnvReady(): Task<IsEnvReadyResult> = when {
        appId.isNullOrEmpty() -> Task.ofError(IapApiException(Status(OrderStatusCode.ORDER_STATE_PARAM_ERROR, "no app id")))
        Iap.envCode == OrderStatusCode.ORDER_HWID_NOT_LOGIN ->
            Task.ofError(IapApiException(Status(Iap.envCode, "not signed in", Intent(Iap.SIGN_IN_PAGE))))
        Iap.envCode != 0 -> Task.ofError(IapApiException(Status(Iap.envCode, "environment not ready")))
        else -> Task.ofResult(IsEnvReadyResult())
    }

    /**
     * The request's price type is ignored, and every owned purchase is returned.
     */
    fun obtainOwnedPurchases(req: OwnedPurchasesReq): Task<OwnedPurchasesResult> = synchronized(Iap.owned) {
        Task.ofResult(OwnedPurchasesResult(Iap.owned.keys.toList(), Iap.owned.values.toList()))
    }

    fun consumeOwnedPurchase(req: ConsumeOwnedPurchaseReq): Task<ConsumeOwnedPurchaseResult> = synchronized(Iap.owned) {
        val data = Iap.owned.keys.firstOrNull { InAppPurchaseData(it).purchaseToken == req.purchaseToken }
            ?: return Task.ofError(IapApiException(Status(OrderStatusCode.ORDER_PRODUCT_NOT_OWNED, "not owned")))
        Iap.owned.remove(data)
        Task.ofResult(ConsumeOwnedPurchaseResult())
    }

    fun createPurchaseIntent(req: PurchaseIntentReq): Task<PurchaseIntentResult> {
        val page = Intent(Iap.PAY_PAGE).putExtra("productId", req.productId).putExtra("developerPayload", req.developerPayload)
        return Task.ofResult(PurchaseIntentResult(Status(0, "", page)))
    }

    /** The pay page's answer: paid when a test made it so, else canceled. */
    fun parsePurchaseResultInfoFromIntent(data: Intent?): PurchaseResultInfo {
        // Any non-null intent counts as the page's answer, and only the paid flag decides the
        // outcome. HMS reads the outcome from the intent that the pay page returns.
        if (data == null || !Iap.paid) {
            return PurchaseResultInfo(OrderStatusCode.ORDER_STATE_CANCEL, "canceled")
        }
        val purchase = Iap.own(data.getStringExtra("productId").orEmpty(), data.getStringExtra("developerPayload").orEmpty())
        return PurchaseResultInfo(OrderStatusCode.ORDER_STATE_SUCCESS, "", purchase, Iap.owned.getValue(purchase))
    }
}

class Status(val statusCode: Int, val errorString: String?, private val resolution: Intent? = null) {
    fun hasResolution() = resolution != null

    fun startResolutionForResult(activity: Activity, requestCode: Int) {
        activity.startActivityForResult(resolution, requestCode)
    }
}

class IapApiException(val status: Status) : Exception("${status.statusCode}: ${status.errorString}") {
    val statusCode: Int get() = status.statusCode
}
