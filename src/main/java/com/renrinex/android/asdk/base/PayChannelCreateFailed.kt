/*
 * SDK exception naming the pay channel id that could not be created.
 */
package com.renrinex.android.asdk.base

class PayChannelCreateFailed(payChannelId: Long)
    : ASDKException("PayChannel '$payChannelId' create failed")
