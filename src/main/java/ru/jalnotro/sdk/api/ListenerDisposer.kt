/*
 * FunctionListenerDisposer turns a lambda into a ListenerDisposer; each dispose call runs the
 * lambda again.
 */
package ru.jalnotro.sdk.api

/**
 * Unregisters the listener it was returned for.
 */
interface ListenerDisposer {
    fun dispose()
}

internal class FunctionListenerDisposer(private val action: () -> Unit) : ListenerDisposer {
    override fun dispose() = action()
}
