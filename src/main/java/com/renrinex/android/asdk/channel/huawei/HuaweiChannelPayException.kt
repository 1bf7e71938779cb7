/*
 * Reports an IAP failure, with its status code and message folded into the exception text.
 */
package com.renrinex.android.asdk.channel.huawei

import com.renrinex.android.asdk.base.ASDKException

internal class HuaweiChannelPayException(code: Int, msg: String?, cause: Throwable?) :
    ASDKException("code=$code, msg=$msg", cause) {
}
