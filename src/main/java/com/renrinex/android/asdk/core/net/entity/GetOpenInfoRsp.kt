/*
 * Decoded by kotlinx.serialization; openInfo and userInfo become null when their snake_case keys
 * are missing from the response.
 */
package com.renrinex.android.asdk.core.net.entity

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GetOpenInfoRsp(
    val retcode: Int,
    val errmsg: String,
    @SerialName("open_info") val openInfo: OpenInfo? = null,
    @SerialName("user_info") val userInfo: UserInfo? = null
)
