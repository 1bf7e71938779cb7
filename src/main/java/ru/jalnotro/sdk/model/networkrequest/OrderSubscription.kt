/*
 * Subscription status and next payment date of an order; either may be null.
 */
package ru.jalnotro.sdk.model.networkrequest

import com.google.gson.annotations.SerializedName
import java.util.Date

data class OrderSubscription(
    @SerializedName("status")
    val status: SubscriptionStatus?,
    @SerializedName("next_payment_date")
    val nextPaymentDate: Date?
)
