/*
 * Payment statuses; CANCELLED is the only one declared.
 */
package ru.jalnotro.sdk.model

enum class PaymentStatusType {
    CANCELLED
}
