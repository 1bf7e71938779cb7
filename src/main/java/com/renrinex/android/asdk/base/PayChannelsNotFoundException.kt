package com.renrinex.android.asdk.base

/**
 * throws if payChannelId is not existing
 */
class PayChannelsNotFoundException(private val payChannelId: Long)
    : ASDKException("payChannelId '$payChannelId' is not existing.")
