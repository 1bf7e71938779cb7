/*
 * Keeps per-host web channel settings and runs host-specific scripts inside a WebView. Two remote
 * values are first read from the cache and then requested: one can replace configUrl, and the
 * other only adds entries to callbackUrls. handleState takes the WebView's current host, looks up
 * that host's config and picks the script URL for a named state. It opens the script from assets,
 * a disk cache or the network, and saves downloaded scripts under an MD5-named cache file. On the
 * main thread it evaluates the script followed by a handle(value) call and passes the result to
 * the callback.
 */
package app.pay.webview

import android.content.res.AssetManager
import android.net.Uri
import android.util.Log
import android.webkit.WebView
import app.asdk.DigestUtil
import app.config.RainbowConfigUtils
import app.config.SingleValueListener
import com.renrinex.android.asdk.core.ASDKManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.io.UnsupportedEncodingException
import java.net.URL
import java.security.MessageDigest

object WebChannelPluginManager : SingleValueListener {
    @Serializable
    @SerialName("com.renrinex.android.asdk.channel.web.WebChannelPluginManager.WebChannelPluginConfig")
    class WebChannelPluginConfig(
        val hosts: List<String> = emptyList(),
        val stateMap: Map<String, String> = emptyMap(),
        val hideCloseButton: Boolean = false,
    )

    var configUrl = "file:///android_asset/scripts/config.json"
    var configs: List<WebChannelPluginConfig>? = null

    val configByHost = hashMapOf<String, WebChannelPluginConfig>()

    /**
     * Starts with two defaults; the shown code only ever adds to this set and never removes from
     * it.
     */
    val callbackUrls: MutableSet<String> = mutableSetOf<String>(
        "https://open.payhost.example/asdk-pay-success-callback.html",
        "https://test-admin.payhost.example/asdk-pay-success-callback.html"
    )

    private fun addCallbackUrls(v: String) {
        if (v.isNotEmpty()) {
            // Entries are added exactly as split, without trimming, so "a, b" stores " b" with its
            // leading space.
            callbackUrls.addAll(v.split(","))
        }
    }

    fun initConfig() {
        // The cached value is applied first so a config URL is in place before the remote request
        // answers.
        val cachedConfigUrl = RainbowConfigUtils.getCachedValue("webChannelPluginConfig")
        if (cachedConfigUrl != null && cachedConfigUrl.isNotEmpty()) {
            this.configUrl = cachedConfigUrl
        }

        // This object is the listener, so onValue applies any later non-empty value to configUrl.
        RainbowConfigUtils.requestConfig("webChannelPluginConfig", this)

         val cachedCallbackUrls = RainbowConfigUtils.getCachedValue("webChannelCallbackUrls")
         if (cachedCallbackUrls != null && cachedCallbackUrls.isNotEmpty()) {
             callbackUrls.addAll(cachedCallbackUrls.split(","))
         }
         RainbowConfigUtils.requestConfig("webChannelCallbackUrls", SingleValueListener { newValue ->
             addCallbackUrls(newValue)
         })
    }

    /**
     * Blank values are ignored, so an empty remote value keeps the current URL.
     */
    override fun onValue(keyValue: String) {
        if (keyValue.isNotEmpty()) {
            configUrl = keyValue
        }
    }

    fun findConfig(host: String): WebChannelPluginConfig? {
        return configByHost[host]
    }

    /**
     * Each script URL maps to one cache file named by the hex MD5 of the URL.
     */
    fun getConfigFile(url: String): File {
        val md5 = run {
            // MD5 of the url; stays null when hashing fails
            val bytes: ByteArray? = run digest@{
                val digest = try {
                    MessageDigest.getInstance("MD5")
                } catch (e: Exception) {
                    e.printStackTrace()
                    Log.e("apkpatch-MD5", "toMD5Byte, MessageDigest.getInstance crash!")
                    return@digest null
                }
                val source = try {
                    url.toByteArray(charset("UTF-8"))
                } catch (e: UnsupportedEncodingException) {
                    e.printStackTrace()
                    Log.e("apkpatch-MD5", "toMD5Byte, source.getBytes crash!")
                    return@digest null
                }
                digest.digest(source)
            }
            if (bytes != null && bytes.size == 16) {
                val hexDigits = DigestUtil.hexDigits
                val hexChars = CharArray(32)
                var k = 0
                for (b in bytes) {
                    // The mask is needed because toInt sign-extends negative bytes, and masking
                    // keeps each index in 0..15. For example, byte 0x3F writes hexDigits[3] and
                    // then hexDigits[15], high nibble first.
                    hexChars[k++] = hexDigits[(b.toInt() ushr 4) and 0x0f]
                    hexChars[k++] = hexDigits[b.toInt() and 0x0f]
                }
                String(hexChars)
            } else {
                ""
            }
        }
        val app = ASDKManager.app
        return File(app.cacheDir, "webChannelPlugin/$md5")
    }

    /**
     * Only asset URLs and https URLs are opened, and any other scheme or any exception gives null.
     * For https, an existing cache file is used before the network, so a downloaded script is not
     * fetched again.
     */
    fun openConfigStream(url: String): InputStream? {
        val app = ASDKManager.app
        return try {
            if (url.startsWith("file:///android_asset/")) {
                val assetName = url.removePrefix("file:///android_asset/")
                app.assets.open(assetName)
            } else if (url.startsWith("https://")) {
                val file = getConfigFile(url)
                if (file.exists()) {
                    file.inputStream()
                } else {
                    URL(url).openStream()
                }
            } else {
                null
            }
        } catch (_: Throwable) {
            null
        }
    }


    fun hostOf(uri: Uri): String? =
        if (uri.host?.startsWith("www.") == true) uri.host?.removePrefix("www.") else uri.host


    /**
     * Runs the "beforeBack" state script with "true" or "false" as its argument.
     */
    fun handleBeforeBack(webView: WebView, value: Boolean, callback: (String) -> Unit): Boolean {
        return handleState(webView, "beforeBack", value.toString(), callback)
    }

    /**
     * Returns false only after calling callback("false") when no script could be started. Returns
     * true when the script will run asynchronously and the callback will be called later.
     */
    fun handleState(
        webView: WebView, state: String, value: String?, callback: (String) -> Unit
    ): Boolean {
        val currentUrl = webView.url
        if (currentUrl == null) {
            callback("false")
            return false
        }
        val uri = try {
            Uri.parse(currentUrl)
        } catch (_: Exception) {
            callback("false")
            return false
        }
        val host = hostOf(uri)
        if (host == null) {
            callback("false")
            return false
        }

        val config = findConfig(host)
        if (config == null) {
            callback("false")
            return false
        }

        val stateUrl = config.stateMap[state]
        if (stateUrl == null) {
            callback("false")
            return false
        }

        val inputStream: InputStream? = openConfigStream(stateUrl)

        if (inputStream == null) {
            callback("false")
            return false
        }


        CoroutineScope(Dispatchers.IO).launch {
            try {
                val jsBytes = inputStream.readBytes()
                val jsContent = String(jsBytes, Charsets.UTF_8)

                // Asset and cache-file streams are not written back. Any other stream came from
                // the network and is saved so the next call reads it from disk, and a failed save
                // still lets the script run.
                val isCacheStream =
                    (inputStream is FileInputStream) || (inputStream is AssetManager.AssetInputStream)
                // javascriptCode 不是缓存流, 需要保存到缓存
                if (!isCacheStream) {
                    // Save downloaded script to cache
                    val cacheFile = getConfigFile(stateUrl)
                    try {
                        cacheFile.parentFile?.mkdirs()
                        cacheFile.writeText(jsContent)
                    } catch (_: Throwable) {
                    }
                }

                withContext(Dispatchers.Main) {
                        // For example, value "true" appends "\nhandle(true)", while a null value
                        // gives "handle()".
                        val jsPayload = jsContent + "\nhandle(" + (value ?: "") + ')'

                    // The callback receives the result string that evaluateJavascript produces.
                    webView.evaluateJavascript(jsPayload) { rawResult ->
                        callback(rawResult)
                    }
                }
            } catch (e: Throwable) {
                // A read or evaluation error is reported as the exception text instead of "false",
                // and it is sent from the IO coroutine rather than the main thread.
                callback(e.toString())
            }
        }
        return true
    }
}
