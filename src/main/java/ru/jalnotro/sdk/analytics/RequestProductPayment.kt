/*
 * Event for a product payment request; the product's id and cost.value are copied into params when
 * the event is built.
 */
package ru.jalnotro.sdk.analytics

import ru.jalnotro.sdk.model.MarketProduct

data class RequestProductPayment(
    val product: MarketProduct
) : RawAnalyticsEvent(
    eventAction = null,
    eventLabel = "request_product_payment",
    params = mapOf("product_id" to product.id, "price" to product.cost.value)
)
