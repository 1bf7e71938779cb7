/*
 * Adapts a continuation and a block into a Throwable? callback that, if the continuation is still
 * active, runs the block on an IO coroutine via runResumeBlock.
 */
package com.renrinex.android.asdk.core

import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 回调触发时，若 continuation 仍处于活动状态，则在 IO 线程上执行 block
 */
internal class ResumeOnIoBlock(
    private val continuation: CancellableContinuation<*>,
    private val block: CancellableContinuation<*>.() -> Unit
) : Function1<Throwable?, Unit> {
    override fun invoke(it: Throwable?) {
        // The argument is ignored, and only isActive decides whether the block runs.
        if (continuation.isActive) {
            CoroutineScope(Dispatchers.IO).launch {
                @Suppress("UNCHECKED_CAST")
                (continuation as CancellableContinuation<Any>).runResumeBlock { continuation.block() }
            }
        }
    }
}
