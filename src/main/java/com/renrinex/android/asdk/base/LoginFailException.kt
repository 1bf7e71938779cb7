/*
 * SDK exception with a null message and no cause; its only constructor is protected.
 */
package com.renrinex.android.asdk.base

class LoginFailException protected constructor()
    : ASDKException(null)
