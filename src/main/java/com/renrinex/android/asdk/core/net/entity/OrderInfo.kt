/*
 * Holds an order record decoded from snake_case JSON keys via kotlinx.serialization.
 */
package com.renrinex.android.asdk.core.net.entity

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * orderId and status have no defaults, so decoding fails when either key is absent; the other
 * fields fall back to an empty string or 0.
 */
@Serializable
data class OrderInfo(
    @SerialName("order_id") val orderId: String,
    val status: Int,
    @SerialName("verify_status") val verifyStatus: Int = 0,
    @SerialName("deliver_status") val deliverStatus: Int = 0,
    @SerialName("user_id") val userId: String = "",
    @SerialName("prod_id") val productId: String = "",
)
