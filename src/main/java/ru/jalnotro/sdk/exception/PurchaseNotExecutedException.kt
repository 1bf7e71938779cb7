/*
 * Unchecked error that carries the payment status alongside an optional message.
 */
package ru.jalnotro.sdk.exception

import ru.jalnotro.sdk.model.PaymentStatusType

public class PurchaseNotExecutedException(
    message: String?,
    public val status: PaymentStatusType,
) : RuntimeException(message)
