/*
 * Gson model of a confirmed purchase, combining its order, product and optional custom parameters.
 */
package ru.jalnotro.sdk.model.networkrequest

import com.google.gson.annotations.SerializedName
import java.util.Date

/**
 * JSON "id" maps to token and "confirmed_at" to acknowledgedDate.
 */
data class DonePurchaseResponse(
    @SerializedName("id")
    val token: String,
    @SerializedName("order")
    val order: PurchaseOrderResponse,
    @SerializedName("in_app")
    val product: DonePurchaseProductResponse,
    @SerializedName("confirmed_at")
    val acknowledgedDate: Date,
    @SerializedName("custom_parameters")
    val purchaseUserParams: PurchaseUserParamsResponse?
)
