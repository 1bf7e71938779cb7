/*
 * Event for a failed payment: no action, with session_id and the raw error_body as params.
 */
package ru.jalnotro.sdk.analytics

data class PaymentError(
    val errorBody: String,
    val sessionId: String
) : RawAnalyticsEvent(
    eventAction = null,
    eventLabel = "payment_error",
    params = mapOf("session_id" to sessionId, "error_body" to errorBody)
)
