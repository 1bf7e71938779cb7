/*
 * Adds the provider's access token to each outgoing request and blocks the OkHttp thread on the IO
 * dispatcher until the token arrives. When no token comes back, the original request goes out with
 * no Authorization header added.
 */
package ru.jalnotro.sdk.network

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

import okhttp3.Interceptor
import okhttp3.Response

import ru.jalnotro.sdk.utlis.AUTHORIZATION_BEARER
import ru.jalnotro.sdk.utlis.HEADER_AUTHORIZATION

internal class JwtAuthorizationInterceptor(
    private val tokenProvider: AccessTokenProvider
) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val token = runBlocking(Dispatchers.IO) {
            tokenProvider.getAccessToken()
        }

        val request = token?.let {
            chain.request().newBuilder()
                .addHeader(HEADER_AUTHORIZATION, "$AUTHORIZATION_BEARER $it")
                .build()
        }

        return chain.proceed(request ?: chain.request())
    }
}
