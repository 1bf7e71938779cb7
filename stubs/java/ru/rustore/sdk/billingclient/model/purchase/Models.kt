/*
 * Stand-in for the RuStore billing client's purchase models (the billing service is not rebuilt):
 * only the fields the pay channel reads.
 */
package ru.rustore.sdk.billingclient.model.purchase

import ru.rustore.sdk.core.exception.RuStoreException

enum class PurchaseState { CREATED, INVOICE_CREATED, PAID, CONFIRMED, CANCELLED }

class Purchase(
    val purchaseId: String?,
    val productId: String,
    val invoiceId: String?,
    val orderId: String?,
    @Volatile var purchaseState: PurchaseState?,
    @Volatile var subscriptionToken: String? = null,
)

sealed class PaymentResult {
    class Success(
        val orderId: String?,
        val purchaseId: String,
        val productId: String,
        val invoiceId: String,
        val subscriptionToken: String?,
    ) : PaymentResult()

    class Cancelled(val purchaseId: String) : PaymentResult()

    class Failure(
        val purchaseId: String?,
        val invoiceId: String?,
        val orderId: String?,
        val quantity: Int?,
        val productId: String?,
        val errorCode: Int?,
    ) : PaymentResult()
}

sealed class PurchaseAvailabilityResult {
    object Available : PurchaseAvailabilityResult()
    class Unavailable(val cause: RuStoreException) : PurchaseAvailabilityResult()
    object Unknown : PurchaseAvailabilityResult()
}
