package com.renrinex.android.asdk.unitywrapper

import kotlinx.serialization.Serializable

//has keys: openId, accessToken, unionId, name,logo, email, phone
@Serializable
data class NewLoginUserInfo(
    val openId: String,
    val accessToken: String,
    val unionId: String,
    val name: String,
    val logo: String,
    val email: String,
    val phone: String
)
