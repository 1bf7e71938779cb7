/*
 * Declares the operations an app uses to reach the store through this SDK: the user id, purchases,
 * product and subscription catalogs, and starting purchase flows. Most queries come in pairs: an
 * Async form that reports an SdkRequestResult to a callback, and a Sync form that returns the
 * value directly. Paged queries add a page size and a cursor.
 */
package ru.jalnotro.sdk.api

import ru.jalnotro.sdk.model.MarketProduct
import ru.jalnotro.sdk.model.MarketProductsFilter
import ru.jalnotro.sdk.model.MarketProductsPage
import ru.jalnotro.sdk.model.MarketSubscription
import ru.jalnotro.sdk.model.PurchaseUserParams
import ru.jalnotro.sdk.model.SdkRequestResult
import ru.jalnotro.sdk.model.SubscriptionsPage
import ru.jalnotro.sdk.model.networkrequest.ActivePurchase
import ru.jalnotro.sdk.model.networkrequest.DonePurchase
import ru.jalnotro.sdk.model.networkrequest.SubscriptionToAcknowledge

interface SdkApiClient {

    fun close()

    fun registerOnCloseListener(listener: () -> Unit): ListenerDisposer

    /**
     * Unlike the other async queries, this one returns a Cancellable handle as well as taking the
     * callback.
     */
    fun getUserId(callback: (SdkRequestResult<String>) -> Unit): Cancellable

    fun getActivePurchasesAsync(callback: (SdkRequestResult<Array<ActivePurchase>>) -> Unit)

    /**
     * Sync variants return plain arrays with no SdkRequestResult wrapper, so their signatures
     * carry no error value.
     */
    fun getActivePurchasesSync():  Array<ActivePurchase>

    fun getPurchasesHistoryAsync(callback: (SdkRequestResult<Array<DonePurchase>>) -> Unit)

    fun getPurchasesHistorySync(): Array<DonePurchase>

    fun getSubscriptionsToAcknowledgeAsync(
        callback: (SdkRequestResult<Array<SubscriptionToAcknowledge>>) -> Unit
    )

    fun getSubscriptionsToAcknowledgeSync(): Array<SubscriptionToAcknowledge>

    fun getMarketProductsAsync(
        filter: MarketProductsFilter,
        callback: (SdkRequestResult<Array<MarketProduct>>) -> Unit
    )

    fun getMarketProductsSync(filter: MarketProductsFilter): Array<MarketProduct>

    /**
     * The cursor parameter comes before the callback and has a default, so callers that omit it
     * must pass the callback by name or as a trailing lambda.
     */
    fun getMarketProductsPageAsync(
        filter: MarketProductsFilter,
        size: Int,
        cursor: String = "",
        callback: (SdkRequestResult<MarketProductsPage>) -> Unit
    )

    fun getMarketProductsPageSync(
        filter: MarketProductsFilter,
        size: Int,
        cursor: String = ""
    ): MarketProductsPage

    fun getSubscriptionsAsync(
        filter: MarketProductsFilter,
        callback: (SdkRequestResult<Array<MarketSubscription>>) -> Unit
    )

    fun getSubscriptionsSync(filter: MarketProductsFilter): Array<MarketSubscription>

    fun getSubscriptionsPageAsync(
        filter: MarketProductsFilter,
        size: Int,
        cursor: String = "",
        callback: (SdkRequestResult<SubscriptionsPage>) -> Unit
    )

    fun getSubscriptionsPageSync(
        filter: MarketProductsFilter,
        size: Int,
        cursor: String = ""
    ): SubscriptionsPage

    /**
     * Returns Unit, so the only error channel in the signature is the optional onError;
     * purchaseUserParams may be omitted.
     */
    fun startBuyingProductActivityForResult(
        product: MarketProduct,
        purchaseUserParams: PurchaseUserParams? = null,
        onError: ((Throwable) -> Unit)? = null
    )

    /**
     * Acknowledges the purchase to the store, as SdkApiClientDispatcher.acknowledgePurchase does.
     * Returns true once acknowledged; on a failure onError gets it and false is returned.
     */
    suspend fun confirmPurchase(purchase: ActivePurchase, onError: (Throwable) -> Unit): Boolean

    fun startBuyingSubscriptionActivityForResult(
        subscription: MarketSubscription,
        purchaseUserParams: PurchaseUserParams? = null,
        onError: ((Throwable) -> Unit)? = null
    )

}
