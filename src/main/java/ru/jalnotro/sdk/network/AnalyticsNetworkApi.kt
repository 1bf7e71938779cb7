/*
 * Retrofit posts each analytics event as the request body from a suspend call.
 */
package ru.jalnotro.sdk.network

import retrofit2.http.Body
import retrofit2.http.POST

import ru.jalnotro.sdk.model.SelfMadeAnalyticsEvent

internal interface AnalyticsNetworkApi {
    @POST("/api/sdk/v1/analytics/events")
    suspend fun sendEvent(@Body event: SelfMadeAnalyticsEvent)
}
