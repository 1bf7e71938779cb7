/*
 * Checks an OpenInfo: a null info, any null or empty id or token, or an expires of zero gives
 * false.
 */
package com.renrinex.android.asdk.core.net.entity

fun checkLegal(info: OpenInfo?): Boolean {
    info?.run {
        return !openId.isNullOrEmpty() && !accessToken.isNullOrEmpty() && !refreshToken.isNullOrEmpty() && !unionId.isNullOrEmpty() && expires != 0
    }
    return false
}
