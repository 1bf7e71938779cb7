/*
 * Stand-in for the public types of Xiaomi's global billing library (params, results, purchases and
 * listeners) beside its BillingClient, which is the project's own copy; the billing service is not
 * rebuilt (its stand-in is f.a_2). Only the members that the client and the pay channel use.
 */
package com.xiaomi.billingclient.api

class BillingResult(val responseCode: Int, val debugMessage: String)

class Purchase(
    val orderId: String,
    val purchaseToken: String,
    val obfuscatedProfileId: String?,
    val skus: List<String>?,
    val signature: String,
)

class SkuDetails {
    var sku: String = ""
    var type: String? = null
}

class SkuDetailsParams private constructor(val skuType: String?, val skuList: List<String>) {
    class Builder internal constructor() {
        private var type: String? = null
        private var skus: List<String> = emptyList()
        fun setSkusList(skus: List<String>) = apply { this.skus = skus }
        fun setType(type: String) = apply { this.type = type }
        fun build() = SkuDetailsParams(type, skus)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class BillingFlowParams private constructor(val skuDetails: SkuDetails, val obfuscatedProfileId: String?) {
    val obfuscatedAccountId: String? get() = null
    val webHookUrl: String? get() = null
    val offerToken: String? get() = null
    val isOfferPersonalized: Boolean get() = false
    val subscriptionUpdateParams: SubscriptionUpdateParams? get() = null

    class SubscriptionUpdateParams(val oldPurchaseToken: String, val subscriptionReplacementMode: Int)

    class Builder internal constructor() {
        private var skuDetails = SkuDetails()
        private var profileId: String? = null
        fun setSkuDetails(skuDetails: SkuDetails) = apply { this.skuDetails = skuDetails }
        fun setObfuscatedProfileId(profileId: String) = apply { this.profileId = profileId }
        fun build() = BillingFlowParams(skuDetails, profileId)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)
    fun onBillingServiceDisconnected()
}

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?)
}

fun interface PurchasesResponseListener {
    fun onQueryPurchasesResponse(billingResult: BillingResult, purchases: List<Purchase>)
}

fun interface SkuDetailsResponseListener {
    fun onSkuDetailsResponse(billingResult: BillingResult, skuDetailsList: List<SkuDetails>?)
}

fun interface ConsumeResponseListener {
    fun onConsumeResponse(billingResult: BillingResult, purchaseToken: String)
}

fun interface AcknowledgePurchaseResponseListener {
    fun onAcknowledgePurchaseResponse(billingResult: BillingResult)
}
