/*
 * Event for a subscription payment request, built like RequestProductPayment but with its own
 * label; the subscription's id goes in as product_id, and its cost.value as price.
 */
package ru.jalnotro.sdk.analytics

import ru.jalnotro.sdk.model.MarketSubscription

data class RequestSubscriptionPayment(
    val subscription: MarketSubscription
) : RawAnalyticsEvent(
    eventAction = null,
    eventLabel = "request_subscription_payment",
    params = mapOf("product_id" to subscription.id, "price" to subscription.cost.value)
)
