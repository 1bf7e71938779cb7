/*
 * Singleton SDK exception reporting that no payment channel is available.
 */
package com.renrinex.android.asdk.base

object NoAvailablePaymentChannelException : ASDKException("No available payment channel")
