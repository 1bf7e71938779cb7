/*
 * Event for a cancelled payment, with action "rejected" and the session_id param.
 */
package ru.jalnotro.sdk.analytics

data class PaymentCancel(
    val sessionId: String
) : RawAnalyticsEvent(
    eventAction = "rejected",
    eventLabel = "neuspeshnaya_pokupka",
    params = mapOf("session_id" to sessionId)
)
