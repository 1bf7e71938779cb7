/*
 * Response counterpart of ActivePurchase, built from the Response types, that reads user
 * parameters from "custom_parameters" rather than "purchase_user_params".
 */
package ru.jalnotro.sdk.model.networkrequest

import com.google.gson.annotations.SerializedName

data class ActivePurchaseResponse(
    @SerializedName("id")
    val token: String,
    @SerializedName("in_app")
    val product: ActiveProductResponse,
    @SerializedName("order")
    val order: PurchaseOrderResponse,
    @SerializedName("custom_parameters")
    val purchaseUserParams: PurchaseUserParamsResponse?
)
