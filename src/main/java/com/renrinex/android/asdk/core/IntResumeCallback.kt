/*
 * Adapts an Int callback to a coroutine and resumes it only while active, so calls after a resume
 * or a cancellation are ignored instead of throwing.
 */
package com.renrinex.android.asdk.core

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

class IntResumeCallback(private val continuation: CancellableContinuation<Int>) :
        (Int) -> Unit {
    override fun invoke(value: Int) {
        if (continuation.isActive) {
            continuation.resume(value)
        }
    }
}
