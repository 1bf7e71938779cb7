/*
 * Sets out how a payment is started for an item with optional user parameters and a listener, and
 * how its outcome comes back.
 */
package ru.jalnotro.sdk.payment

import ru.jalnotro.pay.ipc.entity.PayResult
import ru.jalnotro.pay.ipc.entity.SdkOrder
import ru.jalnotro.sdk.model.MarketItem
import ru.jalnotro.sdk.model.PurchaseUserParams

internal interface PaymentManager {

    fun isDebugPayment(): Boolean

    fun startPayment(
        marketItem: MarketItem,
        purchaseUserParams: PurchaseUserParams?,
        paymentEventsListener: PaymentEventsListener,
    )

    fun onPaymentResult(payResult: PayResult)
    /**
     * The order may be null here but is required in onShowPaymentActivityFail.
     */
    fun onPaymentFail(order: SdkOrder?, exception: Throwable)
    fun onShowPaymentActivityFail(order: SdkOrder, throwable: Throwable)
}
