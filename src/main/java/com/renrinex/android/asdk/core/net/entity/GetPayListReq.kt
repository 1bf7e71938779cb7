/*
 * Serializable request carrying app and user ids, a timestamp, channel, device details and package
 * names.
 */
package com.renrinex.android.asdk.core.net.entity

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * No field has a default, so every value must be supplied when it is built.
 */
@Serializable
data class GetPayListReq(
    @SerialName("app_id")
    var appId: String,
    var ts: Long,
    @SerialName("user_id")
    var userId: String,
    var channel: String,
    var device: DeviceInfo,
    @SerialName("package_names")
    val packageNames: List<String>
)
