/*
 * Gson body for a subscription awaiting acknowledgement; the token is written under the JSON key
 * "id", and the user params may be null.
 */
package ru.jalnotro.sdk.model.networkrequest

import com.google.gson.annotations.SerializedName

import ru.jalnotro.sdk.model.PurchaseUserParams

data class SubscriptionToAcknowledge(
    @SerializedName("id") val token: String,
    @SerializedName("subscription") val subscription: BoughtSubscriptionToAcknowledge,
    @SerializedName("order") val order: PurchaseOrder,
    @SerializedName("purchase_user_params") val purchaseUserParams: PurchaseUserParams?
)
