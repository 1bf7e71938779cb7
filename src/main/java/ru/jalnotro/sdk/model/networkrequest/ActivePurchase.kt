/*
 * Gson model of an active purchase: JSON "id" becomes token, "in_app" becomes product, and "order"
 * becomes a PurchaseOrder.
 */
package ru.jalnotro.sdk.model.networkrequest

import com.google.gson.annotations.SerializedName
import ru.jalnotro.sdk.model.PurchaseUserParams

/**
 * Only purchaseUserParams is nullable; it is read from the "purchase_user_params" key.
 */
data class ActivePurchase(
    @SerializedName("id")
    val token: String,
    @SerializedName("in_app")
    val product: ActiveProduct,
    @SerializedName("order")
    val order: PurchaseOrder,
    @SerializedName("purchase_user_params")
    val purchaseUserParams: PurchaseUserParams?
)
