/*
 * Builds an SdkApiClient tied to the given payment-event and subscriptions-loaded listeners.
 */
package ru.jalnotro.sdk.api

import ru.jalnotro.sdk.payment.PaymentEventsListener

internal interface SdkApiClientFactory {
    fun create(
        paymentEventsListener: PaymentEventsListener,
        subscriptionsLoadedListener: SubscriptionsLoadedListener
    ): SdkApiClient
}
