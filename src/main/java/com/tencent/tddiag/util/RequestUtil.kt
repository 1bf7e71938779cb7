/*
 * Shared HTTP helpers: JSON through one lazily created Gson, UTF-8-aware truncation, request
 * signing, sequence numbers, connectivity checks and a blocking JSON POST. setEnvironment must run
 * before postRequest, because the lateinit host is prefixed to every URL. Server time is stored as
 * an offset from the monotonic elapsedRealtime clock, written by setServerTime and read by
 * getServerTime, so changes to the device clock do not move it.
 */
package com.tencent.tddiag.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.SystemClock
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.tencent.tddiag.proguard.Reporter
import com.tencent.tddiag.proguard.RetryInterceptor
import java.io.IOException
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.JvmStatic
import kotlin.math.abs
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

object RequestUtil {

  private const val MAX_UTF8_BYTE_LENGTH = 4
  private val gson by lazy { Gson() }

  private lateinit var cgiHost: String

  /**
   * Device wall-clock seconds minus boot-relative seconds, so getServerTime matches the device
   * clock until setServerTime runs.
   */
  private var serverTimeOffset =
      System.currentTimeMillis() / 1000 - SystemClock.elapsedRealtime() / 1000 // seconds

  /**
   * Atomic, so concurrent callers get distinct values starting at 1.
   */
  private val sequence = AtomicInteger(1)

  @JvmStatic
  fun String.cutTo(limit: Int): String {
    check(limit >= MAX_UTF8_BYTE_LENGTH) { "expect limit >= $MAX_UTF8_BYTE_LENGTH, but $limit" }
    // One UTF-16 unit needs at most 4 UTF-8 bytes, so a string this short always fits.
    if (length <= limit / MAX_UTF8_BYTE_LENGTH) return this
    val cutText = if (length > limit) substring(0, limit) else this
    val cutUtf8 = cutText.toByteArray(Charsets.UTF_8)
    return if (cutUtf8.size > limit)
      // Keeps only the first limit-3 bytes. For example, limit 8 with six 'é' (12 bytes) decodes 5
      // bytes.
      String(cutUtf8, 0, limit - MAX_UTF8_BYTE_LENGTH + 1, Charsets.UTF_8)
    else
      cutText
  }

  fun Any.toJson(): String {
    return gson.toJson(this)
  }

  fun <T> String.fromJson(classOfT: Class<T>): T {
    return gson.fromJson(this, classOfT)
        ?: throw JsonSyntaxException("empty")
  }

  fun generateSequence(): Long {
    return sequence.getAndIncrement().toLong()
  }

  fun generateSignature(appId: String,
      appKey: String,
      content: String): Map<String, String> {
    // Returns two header entries, AppId and the hex form of content signed with appKey.
    val hmacSha256 = content.getHmacSha256(appKey)
    return mapOf("AppId" to appId, "Signature" to hmacSha256.toHexString())
  }

  fun getServerTime(): Long {
    return SystemClock.elapsedRealtime() / 1000 + serverTimeOffset
  }

  fun isNetworkConnected(context: Context): Boolean {
    val connectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
    // API 29+ checks the active network's transports, older versions use activeNetworkInfo, and
    // any null yields false.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      connectivityManager?.getNetworkCapabilities(connectivityManager.activeNetwork)
          ?.run {
            hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ||
                hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)
          }
    } else {
      connectivityManager?.activeNetworkInfo?.isAvailable
    } ?: false
  }

  fun isNetworkMetered(context: Context): Boolean {
    // An absent network or a missing ConnectivityManager is treated as metered.
    if (!isNetworkConnected(context)) {
      return true
    }
    val connectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
    return connectivityManager?.isActiveNetworkMetered ?: true
  }

  fun postRequest(url: String,
      headers: Map<String, String>,
      content: String,
      retryCount: Int = 0): String {
    val requestBody: RequestBody =
        content.toRequestBody("application/json; charset=utf-8".toMediaType())
    // url is appended to cgiHost as plain text; an unset cgiHost throws
    // UninitializedPropertyAccessException.
    val requestBuilder = Request.Builder()
        .url(cgiHost + url)
        .post(requestBody)
    headers.forEach { (k, v) ->
      requestBuilder.addHeader(k, v)
    }
    val request = requestBuilder.build()
    // Builds a new client for each call; RetryInterceptor is added only when retryCount is above
    // 1.
    val okHttpClient = OkHttpClient.Builder().apply {
      if (retryCount > 1) {
        addInterceptor(RetryInterceptor(retryCount))
      }
    }
        .build()
    // Blocks the calling thread. The status code is not checked, and a null body throws
    // IOException.
    okHttpClient.newCall(request)
        .execute()
        .use {
          return it.body?.use { body -> body.string() }
              ?: throw IOException("response.body() is null")
        }
  }

  fun setEnvironment(env: String) {
    cgiHost = env
  }

  fun setServerTime(seconds: Long) {
    val curSec = System.currentTimeMillis() / 1000
    // Drift over 1800 seconds from the device clock is reported along with the difference; the
    // offset is updated either way.
    if (abs(seconds - curSec) > 1800L) {
      val difference = seconds - System.currentTimeMillis() / 1000 // seconds
      Reporter.instance.report(769, mapOf("extra1" to difference))
    }
    serverTimeOffset = seconds - SystemClock.elapsedRealtime() / 1000 // seconds
  }
}
