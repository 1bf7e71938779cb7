/*
 * Reports the outcome of a purchase as either Success, with product, order and token details, or
 * Error, which wraps the thrown cause. The from overloads build a Success from an ActivePurchase
 * or from a SubscriptionToAcknowledge.
 */
package ru.jalnotro.sdk.model

import ru.jalnotro.sdk.model.networkrequest.ActivePurchase
import ru.jalnotro.sdk.model.networkrequest.SubscriptionToAcknowledge

sealed class NewPurchaseResult {
    data class Success(
        val productId: String,
        val productGuid: String,
        val productType: MarketProductType,
        val count: Int,
        val token: String,
        val orderId: String,
        val orderToken: String,
        val isTest: Boolean,
        val purchaseUserParams: PurchaseUserParams?
    ) : NewPurchaseResult()

    data class Error(val throwable: Throwable) : NewPurchaseResult()

    companion object {
        /**
         * Maps an active purchase as a repeatable purchase, with count fixed at 1 rather than read
         * from the purchase.
         */
        fun from(purchase: ActivePurchase): Success {
            return Success(
                purchase.product.id,
                purchase.product.guid,
                MarketProductType.REPEATABLE_PURCHASE,
                1,
                purchase.token,
                purchase.order.id,
                purchase.order.token,
                purchase.order.isTest,
                purchase.purchaseUserParams
            )
        }

        /**
         * Applies the same mapping to a subscription awaiting acknowledgement, tagged SUBSCRIPTION
         * and also with count 1.
         */
        fun from(purchase: SubscriptionToAcknowledge): Success {
            return Success(
                purchase.subscription.id,
                purchase.subscription.guid,
                MarketProductType.SUBSCRIPTION,
                1,
                purchase.token,
                purchase.order.id,
                purchase.order.token,
                purchase.order.isTest,
                purchase.purchaseUserParams
            )
        }
    }
}
