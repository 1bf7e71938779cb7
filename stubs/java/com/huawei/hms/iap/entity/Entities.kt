/*
 * Stand-in for the entities of Huawei's in-app purchase kit (HMS IAP requests and results; the
 * billing service is not rebuilt): only the fields the pay channel reads and writes.
 */
package com.huawei.hms.iap.entity

import org.json.JSONObject

object OrderStatusCode {
    const val ORDER_STATE_SUCCESS = 0
    const val ORDER_STATE_CANCEL = 60000
    const val ORDER_STATE_PARAM_ERROR = 60001
    const val ORDER_HWID_NOT_LOGIN = 60050
    const val ORDER_PRODUCT_NOT_OWNED = 60052
}

class OwnedPurchasesReq {
    var priceType = 0
}

class OwnedPurchasesResult(val inAppPurchaseDataList: List<String>, val inAppSignature: List<String>)

class ConsumeOwnedPurchaseReq {
    var purchaseToken = ""
}

class ConsumeOwnedPurchaseResult

class IsEnvReadyResult

class PurchaseIntentReq {
    var productId: String? = null
    var priceType = 0
    var developerPayload: String? = null
}

class PurchaseIntentResult(val status: com.huawei.hms.iap.Status) {
    val returnCode: Int get() = status.statusCode
    val errMsg: String? get() = status.errorString
}

class PurchaseResultInfo(val returnCode: Int, val errMsg: String, val inAppPurchaseData: String = "", val inAppDataSignature: String = "")

/** One purchase's data, as the JSON that the store signs. */
class InAppPurchaseData(json: String) {
    private val data = JSONObject(json)
    val orderID: String = data.optString("orderId")
    val productId: String = data.optString("productId")
    val developerPayload: String = data.optString("developerPayload")
    val purchaseToken: String = data.optString("purchaseToken")
}
