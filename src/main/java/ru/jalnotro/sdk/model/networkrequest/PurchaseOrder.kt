/*
 * JSON shape of a purchase order, whose test flag is false unless set.
 */
package ru.jalnotro.sdk.model.networkrequest

import com.google.gson.annotations.SerializedName

data class PurchaseOrder(
    @SerializedName("id")
    val id: String,
    @SerializedName("token")
    val token: String,
    @SerializedName("is_test")
    val isTest: Boolean = false,
)
