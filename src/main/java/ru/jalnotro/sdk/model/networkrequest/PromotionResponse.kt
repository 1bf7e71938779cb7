/*
 * Promotion data read by Gson from JSON and nested in RawSubscription's nullable promotion field,
 * using snake_case JSON keys that differ from the property names.
 */
package ru.jalnotro.sdk.model.networkrequest

import com.google.gson.annotations.SerializedName
import java.math.BigDecimal
import java.util.Date

data class PromotionResponse(
    @SerializedName("id")
    val id: String,
    @SerializedName("name")
    val name: String,
    @SerializedName("discount")
    val discount: Int,
    @SerializedName("discount_price")
    val discountPrice: BigDecimal,
    @SerializedName("start_at")
    val startAt: Date,
    @SerializedName("end_at")
    val endAt: Date,
)
