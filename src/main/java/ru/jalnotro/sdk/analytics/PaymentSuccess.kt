/*
 * Event for a completed purchase, with action "confirmed"; productGuid is sent as product_id, and
 * price stays a Float.
 */
package ru.jalnotro.sdk.analytics

data class PaymentSuccess(
    val sessionId: String,
    val productGuid: String,
    val price: Float
) : RawAnalyticsEvent(
    eventAction = "confirmed",
    eventLabel = "uspeshnaya_pokupka",
    params = mapOf("session_id" to sessionId, "product_id" to productGuid, "price" to price)
)
