/*
 * Request body for sending a verification code; both fields are required when decoding.
 */
package com.renrinex.android.asdk.core.net.entity

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SendVerifyCodeReq(
    @SerialName("login_id") val loginId: String,
    val mail: String,
)
