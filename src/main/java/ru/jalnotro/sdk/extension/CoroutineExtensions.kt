/*
 * Suspending wrappers over the blocking Sync calls of SdkApiClient. Each one moves its call to
 * Dispatchers.IO with withContext and returns the result unchanged, so a caller on the main thread
 * suspends instead of blocking. An exception thrown by a Sync call reaches the caller of the
 * wrapper. Cancelling the calling coroutine does not interrupt a blocking call that is already
 * running.
 */
package ru.jalnotro.sdk.extension

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.jalnotro.sdk.api.SdkApiClient
import ru.jalnotro.sdk.model.MarketProduct
import ru.jalnotro.sdk.model.MarketProductsFilter
import ru.jalnotro.sdk.model.MarketProductsPage
import ru.jalnotro.sdk.model.MarketSubscription
import ru.jalnotro.sdk.model.SubscriptionsPage
import ru.jalnotro.sdk.model.networkrequest.ActivePurchase
import ru.jalnotro.sdk.model.networkrequest.DonePurchase
import ru.jalnotro.sdk.model.networkrequest.SubscriptionToAcknowledge

/**
 * Korutinennaya versiya metoda
 */
suspend fun SdkApiClient.getActivePurchases(): Array<ActivePurchase> = withContext(Dispatchers.IO) {
    // The calling coroutine suspends until the request on the IO pool returns its array.
    getActivePurchasesSync()
}

/**
 * Korutinennaya versiya metoda
 */
suspend fun SdkApiClient.getMarketProducts(filter: MarketProductsFilter): Array<MarketProduct> =
    withContext(Dispatchers.IO) {
        // The filter is forwarded as given, with no checks here.
        getMarketProductsSync(filter)
    }

/**
 * Korutinennaya versiya metoda
 */
suspend fun SdkApiClient.getMarketProductsPage(
    filter: MarketProductsFilter,
    size: Int,
    cursor: String = "",
): MarketProductsPage = withContext(Dispatchers.IO) {
    // The cursor defaults to an empty string and is forwarded unchanged together with filter and
    // size.
    getMarketProductsPageSync(filter, size, cursor)
}

/**
 * Korutinennaya versiya metoda
 */
suspend fun SdkApiClient.getPurchasesHistory(): Array<DonePurchase> = withContext(Dispatchers.IO) {
    // Same pattern: the blocking history call runs on the IO pool.
    getPurchasesHistorySync()
}

/**
 * Korutinennaya versiya metoda
 */
suspend fun SdkApiClient.getSubscriptions(filter: MarketProductsFilter): Array<MarketSubscription> =
    withContext(Dispatchers.IO) {
        // The filter is forwarded unchanged to the blocking subscriptions call.
        getSubscriptionsSync(filter)
    }

/**
 * Korutinennaya versiya metoda
 */
suspend fun SdkApiClient.getSubscriptionsPage(
    filter: MarketProductsFilter,
    size: Int,
    cursor: String = "",
): SubscriptionsPage = withContext(Dispatchers.IO) {
    // This follows the product page call: filter, size and cursor are passed through as they are.
    getSubscriptionsPageSync(filter, size, cursor)
}

/**
 * Korutinennaya versiya metoda
 */
suspend fun SdkApiClient.getSubscriptionsToAcknowledge(): Array<SubscriptionToAcknowledge> =
    withContext(Dispatchers.IO) {
        // The blocking call runs on the IO pool and its array is returned as is.
        getSubscriptionsToAcknowledgeSync()
    }
