/*
 * FunctionCancellable turns a lambda into a Cancellable whose cancel runs it on every call.
 */
package ru.jalnotro.sdk.api

/**
 * Stops the request it was returned for.
 */
interface Cancellable {
    fun cancel()
}

internal class FunctionCancellable(private val action: () -> Unit) : Cancellable {
    override fun cancel() = action()
}
