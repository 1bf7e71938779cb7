/*
 * Serializable user profile in which every field defaults to empty, so decoding accepts missing
 * keys; the JSON key open_id maps to openId.
 */
package com.renrinex.android.asdk.core.net.entity

@kotlinx.serialization.Serializable
data class UserInfo(
    @kotlinx.serialization.SerialName("open_id")
    val openId: String = "",
    val logo: String = "",
    val name: String = "",
    val email: String = "",
    val phone: String = ""
)
