/*
 * Stand-in for the RuStore SDK's task type (the result of a billing client call; the billing
 * service is not rebuilt): the listeners of its outcome run once it is known, on the thread that
 * makes it known, or at once when it already is.
 */
package ru.rustore.sdk.core.tasks

class Task<T> {
    private var outcome: Result<T>? = null
    private val onSuccess = ArrayList<(T) -> Unit>()
    private val onFailure = ArrayList<(Throwable) -> Unit>()

    fun addOnSuccessListener(listener: (T) -> Unit): Task<T> {
        synchronized(this) { outcome ?: return apply { onSuccess += listener } }.onSuccess(listener)
        return this
    }

    fun addOnFailureListener(listener: (Throwable) -> Unit): Task<T> {
        synchronized(this) { outcome ?: return apply { onFailure += listener } }.onFailure(listener)
        return this
    }

    val isComplete: Boolean get() = synchronized(this) { outcome != null }

    fun complete(result: Result<T>) {
        synchronized(this) {
            if (outcome != null) return
            outcome = result
        }
        result.onSuccess { v -> onSuccess.forEach { it(v) } }.onFailure { e -> onFailure.forEach { it(e) } }
    }

    companion object {
        fun <T> of(value: T) = Task<T>().also { it.complete(Result.success(value)) }
        fun <T> failed(e: Throwable) = Task<T>().also { it.complete(Result.failure(e)) }
    }
}
