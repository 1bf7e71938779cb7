/*
 * On failure, reposts the retry task to the main handler after 60 seconds while its retryCount is
 * below 10; success does nothing.
 */
package com.renrinex.android.asdk.core

import com.renrinex.android.asdk.base.PublicPurchaseListener

/** 验证失败时延迟一分钟重试，最多 10 次。 */
class VerifyOutflowRetryListener(private val task: ASDKManager.VerifyOutflowRetryTask) :
    PublicPurchaseListener {
    override fun onSucceed(orderId: String) {}

    override fun onFailed(error: Throwable) {
        if (task.retryCount < 10) {
            ASDKManager.mainHandler.postDelayed(task, 60_000L)
            // The count goes up each time a retry is scheduled, so a task starting at 0 is queued
            // at most 10 times.
            task.retryCount++
        }
    }
}
