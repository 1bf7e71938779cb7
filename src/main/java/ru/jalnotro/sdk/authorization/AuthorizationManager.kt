/*
 * Callers may read the held user and token at once, or ask through callbacks that may run later.
 * The three on-methods end a sign-in that the authorization screen started.
 */
package ru.jalnotro.sdk.authorization

import ru.jalnotro.auth.ipc.entity.AuthResult
import ru.jalnotro.sdk.model.BazarUser

/**
 * The user signed in to the store app and the token for the billing API.
 */
internal interface AuthorizationManager {

    fun getSelectedUser(): BazarUser?

    /**
     * Asks the store app for its user; with loginIfAbsent its sign-in screen is shown when there is
     * none. The callback gets null when no user came.
     */
    fun getSelectedUserFromMarket(loginIfAbsent: Boolean, callback: (BazarUser?) -> Unit)

    fun addOnUserChangeListener(listener: (BazarUser?) -> Unit)

    /**
     * Unlike getCurrentAccessToken, the answer may come later through the callback, and null means
     * there is no token.
     */
    fun getAccessToken(callback: (String?) -> Unit)

    fun getCurrentAccessToken(): String?

    fun getRefreshedAccessToken(callback: (String?) -> Unit)

    fun onAuthSuccess(authResult: AuthResult)

    fun onAuthFailed(exception: Throwable)

    fun onShowAuthActivityFail()
}
