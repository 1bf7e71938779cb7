/*
 * Passes ASDKManager.runAfterInit a block that confirms all purchases with FetchMode.Retry; run is
 * suspend, so callers need a coroutine.
 */
package app.purchase.retry

import app.asdk.FetchMode
import com.renrinex.android.asdk.core.ASDKManager

/**
 * 以重试模式确认所有购买的任务
 */
class RetryPurchaseTask {

    suspend fun run() {
        ASDKManager.runAfterInit {
            ASDKManager.confirmAllPurchases(FetchMode.Retry)
        }
    }
}
