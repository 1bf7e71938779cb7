/*
 * SDK exception with a fixed login timeout message and no cause.
 */
package com.renrinex.android.asdk.base

class LoginTimeOutException()
    : ASDKException("login time out.")
