package com.renrinex.android.asdk.base

/**
 * 登录取消时的异常
 */
class CancelLoginException(reason: String)
    : ASDKException("login cancel, reason: $reason")
