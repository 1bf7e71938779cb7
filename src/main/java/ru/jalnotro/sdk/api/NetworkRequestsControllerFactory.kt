/*
 * Makes a NetworkRequestsController for an action; the Impl returns a new controller on every call
 * and hands the action to its constructor unchanged.
 */
package ru.jalnotro.sdk.api

import ru.jalnotro.sdk.network.NetworkRequestsController

internal interface NetworkRequestsControllerFactory {
    fun get(action: () -> Unit): NetworkRequestsController
}

internal class NetworkRequestsControllerFactoryImpl : NetworkRequestsControllerFactory {
    override fun get(action: () -> Unit) = NetworkRequestsController(action)
}
