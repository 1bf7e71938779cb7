/*
 * Handles OkHttp authentication challenges only for requests that already carried a bearer token.
 * Under a lock it compares that token with the provider's current one: if they differ, it retries
 * with the current token; if they match, it blocks on a refresh and retries with the result.
 * Returning null gives up, so the failed response goes back to the caller.
 */
package ru.jalnotro.sdk.network

import kotlinx.coroutines.runBlocking

import okhttp3.Authenticator
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route

import ru.jalnotro.sdk.utlis.AUTHORIZATION_BEARER
import ru.jalnotro.sdk.utlis.HEADER_AUTHORIZATION

internal class JwtAuthenticator(
    private val accessTokenProvider: AccessTokenProvider,
) : Authenticator {

    /**
     * Requests sent without a bearer Authorization header are never retried here.
     */
    private fun isRequestWithAccessToken(response: Response): Boolean {
        val header = response.request.header(HEADER_AUTHORIZATION)
        return header != null && header.startsWith(AUTHORIZATION_BEARER)
    }

    private fun Response.newRequest(token: String) =
        request.newBuilder()
            .header(HEADER_AUTHORIZATION, "$AUTHORIZATION_BEARER $token")
            .build()

    override fun authenticate(route: Route?, response: Response): Request? {
        // Removing the bearer prefix and its trailing space recovers the raw token the failed
        // request used, so it can be compared with the provider's value.
        val currentAccessToken = response.request.header(HEADER_AUTHORIZATION)?.removePrefix("$AUTHORIZATION_BEARER ")

        return if (isRequestWithAccessToken(response) && currentAccessToken != null) {
            synchronized(this) {
                // Read under the lock: a token other than the one the request carried means another
                // thread already refreshed, so retry with it.
                val newSessionToken = accessTokenProvider.getCurrentAccessToken()

                when {
                    newSessionToken.isNullOrBlank() -> null
                    newSessionToken != currentAccessToken ->          // Access token was refreshed in another thread.
                        response.newRequest(newSessionToken)

                    else -> runBlocking {
                        // Any error thrown during refresh becomes null, so the authenticator gives
                        // up instead of throwing out of the OkHttp call.
                        try {
                            accessTokenProvider.getRefreshedAccessToken()
                        } catch (e: Throwable) {
                            null
                        }
                    }?.let { response.newRequest(it) }
                }
            }
        } else {
            null
        }
    }
}
