package com.renrinex.android.asdk.base

/**
 * WebPay channel, close select dialog.
 */
object CloseChannelSelectDialogException : ASDKException("WebPay channel, close select dialog.")
