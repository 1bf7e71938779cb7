/*
 * Product kinds: a purchase that can be repeated, or a subscription.
 */
package ru.jalnotro.sdk.model

enum class MarketProductType {
    REPEATABLE_PURCHASE,
    SUBSCRIPTION
}
