/*
 * Gson model of an order; amount is a BigDecimal to keep exact decimals, and isTest defaults to
 * false when omitted.
 */
package ru.jalnotro.sdk.model.networkrequest

import com.google.gson.annotations.SerializedName
import java.math.BigDecimal

data class Order(
    @SerializedName("amount")
    val amount: BigDecimal,
    @SerializedName("id")
    val id: String,
    @SerializedName("token")
    val token: String,
    @SerializedName("is_test")
    val isTest: Boolean = false
)
