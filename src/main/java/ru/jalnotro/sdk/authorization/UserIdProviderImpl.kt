/*
 * Resolves the user id from the sub claim of a JWT access token and hands it to a callback on the
 * main dispatcher. getUserId first decodes the stored token on the caller's thread. A coroutine
 * then picks one of three outcomes. A stored id succeeds at once. A non-blank stored token without
 * an id fails with WrongTokenException. Otherwise a token is fetched on the IO dispatcher and
 * decoded. decodeJwtToken is the shared parser for both the stored and the fetched token.
 */
package ru.jalnotro.sdk.authorization

import android.util.Base64

import com.google.gson.Gson

import java.nio.charset.Charset

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import ru.jalnotro.sdk.api.Cancellable
import ru.jalnotro.sdk.api.FunctionCancellable
import ru.jalnotro.sdk.exception.AuthorizationNotReceivedException
import ru.jalnotro.sdk.exception.WrongTokenException
import ru.jalnotro.sdk.log.LogsManager
import ru.jalnotro.sdk.model.JwtToken
import ru.jalnotro.sdk.model.JwtTokenBody
import ru.jalnotro.sdk.model.SdkRequestResult
import ru.jalnotro.sdk.network.AccessTokenProvider

internal class UserIdProviderImpl(
    private val accessTokenProvider: AccessTokenProvider,
    private val gson: Gson,
    private val logsManager: LogsManager,
) : UserIdProvider {

    override fun getUserId(callback: (SdkRequestResult<String>) -> Unit): Cancellable {
        val currentAccessToken = accessTokenProvider.getCurrentAccessToken()
        // The stored token is decoded on the calling thread. The result is null when there is no
        // token, no sub claim or a token that does not decode.
        val userId = currentAccessToken?.let { runCatching { decodeJwtToken(it).guid }.getOrNull() }
        // Each call builds its own scope and Job, so only the returned Cancellable can stop this
        // work, and the callback always runs on the main thread.
        val job = CoroutineScope(Dispatchers.Main + Job()).launch {
            if (!userId.isNullOrBlank()) {
                logsManager.d("Receive stored user id: $userId")
                callback(SdkRequestResult.Success(userId))
                return@launch
            }
            // A blank stored token decodes to no id but skips this branch, so it leads to a fresh
            // fetch instead of an error.
            if (!currentAccessToken.isNullOrBlank()) {
                logsManager.w("User id not found at the stored token")
                callback(SdkRequestResult.Error(WrongTokenException()))
                return@launch
            }
            val authorizationInfo = withContext(Dispatchers.IO) {
                runCatching { accessTokenProvider.getAccessToken()?.let(::decodeJwtToken) }
            }.getOrElse {
                // A failed fetch or a malformed token reaches the callback as an error.
                logsManager.e("User id not received", it)
                callback(SdkRequestResult.Error(it))
                return@launch
            }
            logsManager.d("Receive user id: ${authorizationInfo?.guid ?: "User is not authorized"}")
            // A null fetched token and a token without sub both end as
            // AuthorizationNotReceivedException.
            callback(
                authorizationInfo?.guid?.let { SdkRequestResult.Success(it) }
                    ?: SdkRequestResult.Error(AuthorizationNotReceivedException())
            )
        }
        return FunctionCancellable(job::cancel)
    }

    // Reads the subject claim from the token's payload part
    private fun decodeJwtToken(accessToken: String): JwtToken {
        // For "h.p.s" the payload is "p". A token with no dot has no second part, so guid is null.
        // Bad Base64 or JSON throws to the caller's runCatching.
        val jwtTokenBody = accessToken
            .split(".")
            .getOrNull(1)
            ?.let {
                gson.fromJson(
                    String(Base64.decode(it, Base64.URL_SAFE), Charset.defaultCharset()),
                    JwtTokenBody::class.java,
                )
            }
        return JwtToken(guid = jwtTokenBody?.sub)
    }
}
