/*
 * Told of each new purchase result and of each payment that succeeded.
 */
package ru.jalnotro.sdk.payment

import ru.jalnotro.sdk.model.NewPurchaseResult

internal interface PaymentEventsListener {
    fun onNewPurchaseResult(purchase: NewPurchaseResult)
    fun onPaymentSucceeded()
}
