/*
 * SDK exception whose message is exactly the errorMessage it is given, with no cause.
 */
package com.renrinex.android.asdk.base

class InitContextCheckException(private val errorMessage: String)
    : ASDKException(errorMessage)
