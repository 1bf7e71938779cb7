/*
 * Request body carrying product ids and one pay channel id, serialized under the snake_case keys
 * set by @SerialName.
 */
package com.renrinex.android.asdk.core.net.entity

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GetProductReq(
    @SerialName("prod_id") val prodId: List<String>,
    @SerialName("pay_channel_id") val payChannelId: Long
)
