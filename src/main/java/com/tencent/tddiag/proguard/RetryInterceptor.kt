package com.tencent.tddiag.proguard

import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Sends the request up to retryCount times in all: a failed try (an IOException or a response that
 * is not 2xx) is repeated until the tries run out, and then the last response or error is given.
 */
class RetryInterceptor(private val retryCount: Int) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        var tries = 1
        while (true) {
            val response = try {
                chain.proceed(chain.request())
            } catch (e: IOException) {
                if (tries >= retryCount) throw e
                null
            }
            if (response != null && (response.isSuccessful || tries >= retryCount)) {
                return response
            }
            response?.close()
            tries++
        }
    }
}
