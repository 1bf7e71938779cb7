/*
 * Serializable payload pairing an order id and channel order id with in-app purchase data and its
 * signature, encoded under snake_case serial names.
 */
package com.renrinex.android.asdk.core.net.entity

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class VerifyReq(
    @SerialName("order_id") val orderId: String,
    @SerialName("ch_order_id") val channelOrderId: String,
    @SerialName("in_app_signature") val inAppSignature: String,
    @SerialName("in_app_purchase_data") val inAppPurchaseData: String,
)
