/*
 * Maps three strings to snake_case serial names; with kotlinx.serialization, any missing key
 * decodes as an empty string.
 */
package com.renrinex.android.asdk.core.net.entity

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Encryption(
    @SerialName("private_key")
    val privateKey: String = "",
    @SerialName("apk_sign")
    val apkSign: String = "",
    @SerialName("debug_apk_sign")
    val debugApkSign: String = "",
)
