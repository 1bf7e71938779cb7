/*
 * SDK exception with a fixed auto-login timeout message and no cause.
 */
package com.renrinex.android.asdk.base

class LoginAutoTimeOutException()
    : ASDKException("login auto time out.")
