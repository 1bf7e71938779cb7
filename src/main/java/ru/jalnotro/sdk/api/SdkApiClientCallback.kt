/*
 * Three outcomes reach the caller: the connection is still in progress, a failure with its
 * Throwable, or a ready client.
 */
package ru.jalnotro.sdk.api

/**
 * Answer of SdkApiClientDispatcher.requestClient: a client once a user is signed in, or the error.
 */
interface SdkApiClientCallback {

    fun connectInProgress()

    fun error(throwable: Throwable)

    fun success(client: SdkApiClient)
}
