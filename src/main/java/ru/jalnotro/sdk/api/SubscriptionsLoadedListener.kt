/*
 * Receives the subscriptions from a load as one array.
 */
package ru.jalnotro.sdk.api

import ru.jalnotro.sdk.model.MarketSubscription

internal interface SubscriptionsLoadedListener {
    fun onSubscriptionsLoaded(subscriptions: Array<MarketSubscription>)
}
