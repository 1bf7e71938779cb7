/*
 * Builds a SubscriptionToAcknowledge from an OrderSubscriptionResponse by copying fields inline
 * into new nested objects rather than calling other mapping extensions.
 */
package ru.jalnotro.sdk.extension

import ru.jalnotro.sdk.model.PurchaseUserParams
import ru.jalnotro.sdk.model.networkrequest.BoughtSubscriptionToAcknowledge
import ru.jalnotro.sdk.model.networkrequest.OrderSubscriptionResponse
import ru.jalnotro.sdk.model.networkrequest.PurchaseOrder
import ru.jalnotro.sdk.model.networkrequest.SubscriptionToAcknowledge

fun OrderSubscriptionResponse.toSubscriptionToAcknowledge(): SubscriptionToAcknowledge {
    // purchaseUserParams is never null in the result. When the response value is missing, both of
    // its ids become null, whereas the purchase mappers keep a null purchaseUserParams.
    return SubscriptionToAcknowledge(
        token = token,
        subscription = BoughtSubscriptionToAcknowledge(
            guid = subscription.guid,
            id = subscription.id,
            name = subscription.name,
        ),
        order = PurchaseOrder(
            id = order.id,
            token = order.token,
        ),
        purchaseUserParams = PurchaseUserParams(
            obfuscatedAccountId = purchaseUserParams?.obfuscatedAccountId,
            obfuscatedProfileId = purchaseUserParams?.obfuscatedProfileId,
        ),
    )
}
