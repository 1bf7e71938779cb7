/*
 * Gson model of a subscription purchase, nesting its Order and Subscription, with optional status,
 * next payment date and custom parameters.
 */
package ru.jalnotro.sdk.model.networkrequest

import com.google.gson.annotations.SerializedName
import java.util.Date

/**
 * JSON "id" maps to token, and isConfirmed is a required boolean.
 */
data class OrderSubscriptionResponse(
    @SerializedName("id")
    val token: String,
    @SerializedName("is_confirmed")
    val isConfirmed: Boolean,
    @SerializedName("next_payment_date")
    val nextPaymentDate: Date?,
    @SerializedName("order")
    val order: Order,
    @SerializedName("status")
    val status: SubscriptionStatus?,
    @SerializedName("subscription")
    val subscription: Subscription,
    @SerializedName("custom_parameters")
    val purchaseUserParams: PurchaseUserParamsResponse?
)
