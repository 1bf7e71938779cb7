/*
 * Holds identity and token fields decoded from snake_case JSON keys via kotlinx.serialization.
 */
package com.renrinex.android.asdk.core.net.entity

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so absent keys decode as empty strings or 0.
 */
@Serializable
data class OpenInfo(
    @SerialName("open_id") val openId: String = "",
    @SerialName("access_token") val accessToken: String = "",
    val expires: Int = 0,
    @SerialName("refresh_token") val refreshToken: String = "",
    @SerialName("union_id") val unionId: String = "",
)
