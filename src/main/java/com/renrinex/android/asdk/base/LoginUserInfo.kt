/*
 * Holds the identity and profile handed out after a login through the public SDK interface.
 * convertFromOpenInfo builds it from server entities: OpenInfo supplies the ids and the token, and
 * the optional UserInfo supplies the profile fields.
 */
package com.renrinex.android.asdk.base

import com.renrinex.android.asdk.core.net.entity.OpenInfo
import com.renrinex.android.asdk.core.net.entity.UserInfo
import kotlin.jvm.JvmStatic

class LoginUserInfo(val openId: String,
                    val accessToken: String,
                    val unionId: String,
                    val name: String,
                    val logo: String,
                    val email: String,
                    val phone: String): ASDKPublic {

    override fun toString(): String {
        return "openId: $openId, accessToken: $accessToken, unionId: $unionId, " +
                "name: $name, logo: $logo, email: $email, phone: $phone"
    }

    companion object {

        @JvmStatic
        fun convertFromOpenInfo(openInfo: OpenInfo, userInfo: UserInfo?): LoginUserInfo {
            return LoginUserInfo(
                openId = openInfo.openId,
                accessToken = openInfo.accessToken,
                unionId = openInfo.unionId,
                name = userInfo?.name ?: "",
                logo = userInfo?.logo ?: "",
                email = userInfo?.email ?: "",
                phone = userInfo?.phone ?: ""
            )
        }
    }
}
