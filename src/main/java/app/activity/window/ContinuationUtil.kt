/*
 * Resumes a waiting coroutine with an error, and skips continuations that have already completed
 * or been cancelled.
 */
package app.activity.window

import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation

object ContinuationUtil {
    /** Resumes with the error only while the caller still waits. */
    fun resumeWithError(continuation: CancellableContinuation<*>, e: Throwable) {
        // Resuming a continuation that has already been resumed throws IllegalStateException, so
        // this check keeps a late second error from failing.
        if (continuation.isActive) {
            continuation.resumeWithException(e)
        }
    }
}
