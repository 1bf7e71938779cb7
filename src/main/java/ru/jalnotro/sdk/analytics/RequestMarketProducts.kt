package ru.jalnotro.sdk.analytics

/**
 * Recorded when the first page of products or subscriptions is requested.
 */
class RequestMarketProducts : RawAnalyticsEvent(
    eventAction = null,
    eventLabel = "request_market_products"
)
