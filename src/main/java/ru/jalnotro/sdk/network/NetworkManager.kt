/*
 * Hands out the billing and the analytics network API instances.
 */
package ru.jalnotro.sdk.network

internal interface NetworkManager {
    val networkBillingApi: NetworkBillingApi
    val analyticsNetworkApi: AnalyticsNetworkApi
}
