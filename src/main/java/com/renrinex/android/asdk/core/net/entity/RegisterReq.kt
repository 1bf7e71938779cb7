/*
 * Holds the registration request fields, and each @SerialName maps a property to a snake_case
 * serialized key such as login_id.
 */
package com.renrinex.android.asdk.core.net.entity

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RegisterReq(
    @SerialName("login_id") val loginId:String,
    @SerialName("mail") val mail:String,
    @SerialName("verify_code") val verifyCode:String,
    @SerialName("password") val password:String
)
