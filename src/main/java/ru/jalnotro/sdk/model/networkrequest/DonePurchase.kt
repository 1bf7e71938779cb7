/*
 * Gson model of a confirmed purchase: "id" becomes token, and "confirmed_at" is read into
 * acknowledgedDate as a java.util.Date.
 */
package ru.jalnotro.sdk.model.networkrequest

import com.google.gson.annotations.SerializedName
import java.util.Date
import ru.jalnotro.sdk.model.PurchaseUserParams

/**
 * Unlike ActivePurchase, product here is a DonePurchaseProduct, and purchaseUserParams stays
 * nullable.
 */
data class DonePurchase(
    @SerializedName("id")
    val token: String,
    @SerializedName("order")
    val order: PurchaseOrder,
    @SerializedName("in_app")
    val product: DonePurchaseProduct,
    @SerializedName("confirmed_at")
    val acknowledgedDate: Date,
    @SerializedName("purchase_user_params")
    val purchaseUserParams: PurchaseUserParams?
)
