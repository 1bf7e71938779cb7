/*
 * Wraps a channel failure and records the channel id in the message.
 */
package com.renrinex.android.asdk.base

class PaymentChannelInternalError(
    private val payChannelId: Long,
    override val cause: Throwable
) : ASDKException("Channel $payChannelId internal error", cause)
