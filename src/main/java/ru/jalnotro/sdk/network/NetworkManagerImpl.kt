/*
 * Builds two OkHttp and Retrofit stacks. The private one adds the bearer-token interceptor and the
 * JWT authenticator and serves the billing API. The public one has no authorization and serves
 * analytics. Both share one Gson instance, the logging interceptor and the stand's base URL.
 * Property initializers run in declaration order, so the clients and Retrofit instances exist
 * before init creates the two APIs.
 */
package ru.jalnotro.sdk.network

import com.google.gson.Gson
import com.google.gson.GsonBuilder

import java.util.concurrent.TimeUnit

import okhttp3.Authenticator
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

import ru.jalnotro.sdk.stand.StandManager
import ru.jalnotro.sdk.utlis.HEADER_AUTHORIZATION

internal class NetworkManagerImpl(
    accessTokenProvider: AccessTokenProvider,
    withLogs: Boolean,
    private val standManager: StandManager,
) : NetworkManager {

    override val analyticsNetworkApi: AnalyticsNetworkApi

    override val networkBillingApi: NetworkBillingApi

    /**
     * JSON dates are read and written with this pattern, which has no time zone or fractional
     * seconds.
     */
    private val gson: Gson = GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create()

    private val httpLoggingInterceptor = HttpLoggingInterceptor().apply {
        // Full bodies are logged only when withLogs is set; otherwise logging is off.
        level = HttpLoggingInterceptor.Level.BODY.takeIf { withLogs } ?: HttpLoggingInterceptor.Level.NONE
        // Keep bearer tokens out of the logs
        redactHeader(HEADER_AUTHORIZATION)
    }
    private val authInterceptor = JwtAuthorizationInterceptor(accessTokenProvider)
    private val authenticator = JwtAuthenticator(accessTokenProvider)

    private val clientPrivateApi = createClient(
        interceptors = listOf(
            authInterceptor,
            httpLoggingInterceptor
        ),
        authenticator = authenticator
    )

    private val clientPublicApi = createClient(
        interceptors = listOf(
            httpLoggingInterceptor
        )
    )

    private val retrofitPrivateApi = buildRetrofit(clientPrivateApi)
    private val retrofitPublicApi = buildRetrofit(clientPublicApi)

    init {
        networkBillingApi = retrofitPrivateApi.create(NetworkBillingApi::class.java)
        analyticsNetworkApi = retrofitPublicApi.create(AnalyticsNetworkApi::class.java)
    }

    private fun buildRetrofit(client: OkHttpClient) =
        Retrofit.Builder()
            .baseUrl(standManager.getBaseUrl())
            .addConverterFactory(GsonConverterFactory.create(gson))
            .client(client)
            .build()

    private fun createClient(
        interceptors: List<Interceptor>,
        authenticator: Authenticator? = null
    ): OkHttpClient {
        val builder = getOkHttpClientBuilder()
        for (interceptor in interceptors) {
            builder.addInterceptor(interceptor)
        }
        authenticator?.let {
            builder.authenticator(it)
        }
        return builder.build()
    }

    private fun getOkHttpClientBuilder(): OkHttpClient.Builder {
        val builder = OkHttpClient.Builder()
        // Only a 15-minute limit for the whole call is set; the connect, read and write timeouts
        // keep OkHttp's defaults.
        builder.callTimeout(15, TimeUnit.MINUTES)
        return builder
    }
}
