/*
 * Carries device and login-session strings through kotlinx.serialization, mapping four camelCase
 * properties to snake_case serial names.
 */
package com.renrinex.android.asdk.core.net.entity

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DeviceInfo(
    var source: String,
    @SerialName("app_version")
    var appVersion: String,
    var mac: String,
    @SerialName("user_agent")
    var userAgent: String,
    @SerialName("channel_source")
    var channelSource: String,
    var remark: String,
    var imei: String,
    var mid: String,
    var guid: String,
    @SerialName("login_token")
    var loginToken: String,
) {
    companion object {
        /**
         * Shared instance with every field empty; since the properties are var, changes made
         * through it reach every user of EMPTY.
         */
        val EMPTY = DeviceInfo("", "", "", "", "", "", "", "", "", "")
    }
}
