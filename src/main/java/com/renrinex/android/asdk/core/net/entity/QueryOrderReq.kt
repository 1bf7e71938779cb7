package com.renrinex.android.asdk.core.net.entity

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 订单状态查询请求
 */
@Serializable
data class QueryOrderReq(
    @SerialName("order_id") val orderId: List<String>,
    @SerialName("app_id") val appId: String,
    @SerialName("channel") val channel: String,
    @SerialName("ts") val ts: Long,
    @SerialName("device") val device: DeviceInfo,
    @SerialName("order_type") val orderType: Int = 0,
)
