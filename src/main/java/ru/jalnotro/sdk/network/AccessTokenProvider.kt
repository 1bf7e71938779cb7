/*
 * Turns the callback-based authorization manager into coroutine calls: the fetch and refresh
 * getters suspend until its callback delivers a token or null, while the current token is read at
 * once, as the authenticator needs under its lock.
 */
package ru.jalnotro.sdk.network

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

import ru.jalnotro.sdk.authorization.AuthorizationManager

internal class AccessTokenProvider(private val authorizationManager: AuthorizationManager) {

    suspend fun getAccessToken(): String? = suspendCoroutine { continuation ->
        authorizationManager.getAccessToken { continuation.resume(it) }
    }

    fun getCurrentAccessToken(): String? =
        authorizationManager.getCurrentAccessToken()

    suspend fun getRefreshedAccessToken(): String? =
        suspendCoroutine { continuation ->
            authorizationManager.getRefreshedAccessToken { continuation.resume(it) }
        }
}
