/*
 * Declares the Retrofit endpoints for the product and subscription catalogues, the order listings
 * and acknowledgement. Catalogue reads are paged by size and cursor. Order listings are split by
 * an is_confirmed flag fixed in the path: false for items still to acknowledge, true for history.
 * Listing calls return Call objects that the caller executes. Acknowledgements are suspending
 * PATCH calls that return Unit.
 */
package ru.jalnotro.sdk.network

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.Path
import retrofit2.http.Query

import ru.jalnotro.sdk.model.RemoteMarketProductsPage
import ru.jalnotro.sdk.model.RemoteSubscriptionsPage
import ru.jalnotro.sdk.model.networkrequest.ActivePurchaseResponse
import ru.jalnotro.sdk.model.networkrequest.DonePurchaseResponse
import ru.jalnotro.sdk.model.networkrequest.OrderSubscriptionResponse

internal interface NetworkBillingApi {
    /**
     * The caller gives the page size and a non-null cursor for each page it reads.
     */
    @GET("/api/sdk/v2/applications/{applicationId}/in_apps")
    fun getProductsPage(
        @Path("applicationId") applicationId: String,
        @Query("size") size: Int,
        @Query("cursor") cursor: String
    ): Call<RemoteMarketProductsPage>

    /**
     * Retrofit merges the fixed is_confirmed query with application_id, so the request carries
     * both parameters.
     */
    @GET("/api/sdk/v1/orders/in_apps?is_confirmed=false")
    fun getActivePurchases(
        @Query("application_id") applicationId: String
    ): Call<Array<ActivePurchaseResponse>>

    @GET("/api/sdk/v1/orders/in_apps?is_confirmed=true")
    fun getPurchasesHistory(
        @Query("application_id") applicationId: String
    ): Call<Array<DonePurchaseResponse>>

    @PATCH("/api/sdk/v1/orders/{orderId}/in_apps/{productId}")
    suspend fun acknowledgeProduct(
        @Path("orderId") orderId: String,
        @Path("productId") productId: String,
        @Query("application_id") applicationId: String
    )

    /**
     * Acknowledges by purchase token rather than by order and product ids, on a path outside the
     * sdk prefix.
     */
    @PATCH("/api/v1/orders_in_apps/{purchaseToken}")
    suspend fun acknowledgePurchaseDeprecated(
        @Path("purchaseToken") purchaseToken: String,
        @Query("application_id") applicationId: String
    )

    @GET("/api/sdk/v2/applications/{applicationId}/subscriptions")
    fun getSubscriptionsPage(
        @Path("applicationId") applicationId: String,
        @Query("size") size: Int,
        @Query("cursor") cursor: String
    ): Call<RemoteSubscriptionsPage>

    @GET("api/sdk/v1/orders/subscriptions/active")
    fun getActiveUserSubscriptions(
        @Query("application_id") applicationId: String
    ): Call<Array<OrderSubscriptionResponse>>

    @PATCH("/api/sdk/v1/orders/{orderId}/subscriptions/{subscriptionId}")
    suspend fun acknowledgeSubscription(
        @Path("orderId") orderId: String,
        @Path("subscriptionId") subscriptionId: String,
        @Query("application_id") applicationId: String
    )

    @GET("/api/sdk/v1/orders/subscriptions?is_confirmed=false")
    fun getSubscriptionsToAcknowledge(
        @Query("application_id") applicationId: String
    ): Call<Array<OrderSubscriptionResponse>>
}
