/*
 * Wraps a billing response code and message in an ASDK exception, formatted as "code=...,
 * msg=...".
 */
package com.renrinex.android.asdk.channel.mi

import com.renrinex.android.asdk.base.ASDKException

class MiChannelPayException(code: Int, msg: String?, cause: Throwable?) :
    ASDKException("code=$code, msg=$msg", cause) {
}
