/*
 * Purchase listener whose callbacks ignore every result, used by resubmitNeedVerifyPurchases where
 * no caller waits on the outcome.
 */
package com.renrinex.android.asdk.core

import com.renrinex.android.asdk.base.PublicPurchaseListener

/**
 * 空操作的监听器
 */
class NoOpPurchaseListener : PublicPurchaseListener {
    override fun onSucceed(orderId: String) {}
    override fun onFailed(error: Throwable) {}
}
