/*
 * Resumes an active continuation with the result of the suspending block. If the block throws, the
 * continuation stays unresumed.
 */
package com.renrinex.android.asdk.core

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

suspend fun CancellableContinuation<Any>.runResumeBlock(block: suspend () -> Any) {
    if (this.isActive) {
        val result: Any = block()
        this.resume(result)
    }
}
