/*
 * SDK exception with a fixed message reporting an empty app_id.
 */
package com.renrinex.android.asdk.base

class ChannelInitializeException
    : ASDKException("The app_id is empty")
