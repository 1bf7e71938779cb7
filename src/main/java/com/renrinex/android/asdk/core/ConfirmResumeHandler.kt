/*
 * Completion handler that resumes a suspended confirmation with Unit, ignoring whether the job it
 * watches ended with an error.
 */
package com.renrinex.android.asdk.core

import kotlinx.coroutines.CancellableContinuation

/** 确认支付成功结果之后的继续行为。 */
class ConfirmResumeHandler(private val continuation: CancellableContinuation<Unit>) : Function1<Throwable?, Unit> {
    override operator fun invoke(throwable: Throwable?) {
        continuation.resumeWith(Result.success(Unit))
    }
}
