package com.renrinex.android.asdk.channel.web

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.constraintlayout.widget.ConstraintLayout
import com.renrinex.android.asdk.core.DialogActivity
import com.renrinex.android.asdk.core.R
import com.renrinex.android.asdk.core.log.LoggerFactory
import app.config.RainbowConfigUtils
import app.webview.JsBridgeChromeClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import Logs.Log2 as Log
import unnamed.DomainList as JsApi
import app.pay.webview.CacheResourcesCoroutine
import app.pay.webview.ResultLambda
import app.pay.webview.WebChannelPluginManager

class PayWebViewHalfScreenActivity : Activity() {

    companion object {
        private val logger = LoggerFactory.getLogger("PayWebViewHalfScreenActivity")
        /**
         * Shared by all instances but holds no state, because it reads the config value again on
         * every call.
         */
        private val domStorageMatcher = DomStorageMatcher()
    }

    private val webView: WebView by lazy {
       findViewById<WebView>(R.id.web_view)
    }
    private val closeButton: View by lazy {
       findViewById<View>(R.id.close_button)
    }
    private val rootLayout: ConstraintLayout by lazy {
       findViewById(R.id.root)
    }
    private val progressBar: View by lazy {
        findViewById(R.id.progressBar)
    }
    /**
     * Top padding in pixels, set by updateLayoutForOrientation in portrait and read by the insets
     * listener. It keeps its last value while in landscape.
     */
    private var topInset = 0

    /**
     * Assigned in onCreate before PayChromeClient is built, because that client takes this object.
     */
    private lateinit var jsApi: JsApi

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WebView.setWebContentsDebuggingEnabled(false)
        
        // 设置 Dialog 窗口的状态栏背景色
        window.statusBarColor = Color.WHITE
        // 设置状态栏文字为深色
        window?.decorView?.let { decorView ->
            decorView.systemUiVisibility = decorView.systemUiVisibility or
                    View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }

        setContentView(R.layout.pay_webview_half_screen_activity)
        jsApi = JsApi()
        // The static cache is later passed to loadUrl as extra request headers. Clearing it here
        // keeps entries left by an earlier instance from being applied to this page.
        JsApi.cache.clear()
        val settings = webView.settings
        settings.allowFileAccess = true
        settings.javaScriptEnabled = true
        settings.allowFileAccessFromFileURLs = false
        settings.allowUniversalAccessFromFileURLs = false
        settings.allowContentAccess = true
        webView.webViewClient = PayWebViewClient()
        webView.webChromeClient = PayChromeClient(this@PayWebViewHalfScreenActivity, jsApi)

        // Check if the URL matches config for domStorageEnabled behavior
        intent?.data?.let { uri ->
            if (domStorageMatcher.matchesDomStorageConfig(uri.toString())) {
                // Applies only when the URL contains a configured keyword. With null intent data
                // this block is skipped, and the activity then finishes below.
                webView.settings.domStorageEnabled = true
            }
        }

        val uri = intent?.data
        if (uri == null) {
            finish()
            return
        }

        // The true flag marks this as a request to leave the page. Whatever the plugin manager
        // returns goes through the same result handling as a back press with no history.
        closeButton.setOnClickListener {
            WebChannelPluginManager.handleBeforeBack(webView, true) { result ->
                sendResultCallback(result)
            }
        }

        window.decorView.setOnApplyWindowInsetsListener { _, insets ->
            if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                // Shrinks the top padding by the bottom system inset and clamps it at 0. For
                // example, topInset 800 with a bottom inset of 300 gives 500, and a bottom inset
                // of 900 gives 0. In landscape the padding set by updateLayoutForOrientation stays
                // as it is.
                rootLayout.setPadding(0, maxOf(0, topInset - insets.systemWindowInsetBottom), 0, 0)
            }
            insets
        }

        // 清除状态栏深色文字标志
        window?.decorView?.let { decorView ->
            decorView.systemUiVisibility = decorView.systemUiVisibility and
                    // Removes the flag added above, so once onCreate has run the status bar text
                    // is no longer forced dark.
                    View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
        }

        updateLayoutForOrientation()
        // Captures the non-null uri, so it can be called later from the coroutine or from the
        // fallback branches.
        val loadPage = { webView.loadUrl(uri.toString()) }
        // 按域名查找插件配置，未命中时直接加载
        val domain = (try { Uri.parse(uri.toString()) } catch (e: Throwable) { loadPage(); return })
            .let { WebChannelPluginManager.hostOf(it) }
        if (domain == null) {
            loadPage()
        } else {
            // When a config exists, only CacheResourcesCoroutine receives loadPage. The return
            // leaves onCreate, so the ?: fallback does not also load the page.
            WebChannelPluginManager.findConfig(domain)?.let { plugin ->
                CoroutineScope(Dispatchers.IO).launch(
                    block = CacheResourcesCoroutine(plugin, loadPage)
                )
                return
            } ?: loadPage()
        }

    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onBackPressed() {
        // The progress bar stays visible until the first title arrives. Until then, Back reports a
        // cancel at once. super is not called, so this path does not finish the activity.
        if (!isProgressHidden()) {
            sendCanceledCallback()
            return;
        }
        if (webView.canGoBack()) {
            // Result "succeed" or "canceled" (quoted) is forwarded first. A result of "true" keeps
            // the current page, and any other result steps back in history.
            WebChannelPluginManager.handleBeforeBack(webView, false) { result ->
                if (!handleResultString(result)) {
                    if (result == "true") {
                        return@handleBeforeBack
                    }
                    webView.goBack()
                }
            }
        } else {
            // With no history left, Back behaves like the close button.
            WebChannelPluginManager.handleBeforeBack(webView, true) { result ->
                sendResultCallback(result)
            }
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        updateLayoutForOrientation()
    }

    private fun updateLayoutForOrientation() {
        // configuration.orientation 返回 Int 常量（1 = PORTRAIT，2 = LANDSCAPE），直接比 == 即可。
        val isLandscape = resources.configuration.orientation ==
                android.content.res.Configuration.ORIENTATION_LANDSCAPE

        // Example: in landscape with a width of 1080, 1080 / 3 * 2 = 720. In portrait with a
        // height of 2400, topInset becomes 800. Either way the window height fills the screen.
        val width = if (isLandscape) {
            val screenWidth = resources.displayMetrics.widthPixels
            rootLayout.setPadding(0, 0, 0, 0)
            screenWidth / 3 * 2 // 2/3 宽度
        } else {
            topInset = resources.displayMetrics.heightPixels / 3
            rootLayout.setPadding(0, topInset, 0, 0)
            android.view.WindowManager.LayoutParams.MATCH_PARENT
        }

        // 使用 window.attributes 设置 Dialog 窗口尺寸
        val params = window.attributes
        params.width = width
        params.height = android.view.WindowManager.LayoutParams.MATCH_PARENT
        // Assigning the attributes back is what applies the new size to the window.
        window.attributes = params
    }

    private fun isProgressHidden(): Boolean {
        // True when the bar is GONE or INVISIBLE. onReceivedTitle sets it to GONE.
        return progressBar?.visibility != View.VISIBLE
    }

    class DomStorageMatcher {
        fun matchesDomStorageConfig(url: String): Boolean {
            // A missing value becomes an empty string, which yields no keywords, so the method
            // returns false.
            val configs = RainbowConfigUtils.getCachedValue("useWebDomStorageEnabled").orEmpty()
            // Example: "pay.a ; ;B" yields ["pay.a", "B"]. Each keyword is matched
            // case-insensitively anywhere in the full URL, including its path and query.
            val keywords = configs.split(';')
                .map { it.trim() }
                .filter { it.isNotEmpty() }
            
            return keywords.any { keyword ->
                url.contains(keyword, ignoreCase = true)
            }
        }
    }

    inner class PayWebViewClient : WebViewClient() {
        /**
         * Returning true stops the WebView from loading the request itself.
         */
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest?): Boolean {
            if (request == null) {
                return false
            }

            logger.debug("======shouldOverrideUrlLoading==2===" + request.url)

            val callbackUrls = WebChannelPluginManager.callbackUrls
            val requestUrl = request.url ?: return false

            // scheme 为空（相对路径等）时按"不支持"直接放行，交给 WebView 默认处理
            val requestScheme = requestUrl.getScheme() ?: return false
            // Every non-http(s) request is consumed here. A URI with this app's callback scheme
            // goes to DialogActivity; any other URI is offered to other apps through ACTION_VIEW,
            // and a failure to start one is only printed.
            if (requestScheme != "http" && requestScheme != "https") {
                val intent = Intent(Intent.ACTION_VIEW, requestUrl)
                try {
                    if (handleCallbackUri(requestUrl)) {
                        return true
                    }
                    intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                    try {
                        startActivity(intent)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                return true
            }

            val urlStr = requestUrl.toString()
            // Check if current URL matches any configured callback URL
            if (callbackUrls.isNotEmpty()) {
                // This is a prefix match, so any path or query after a configured callback URL
                // still matches.
                val startsWithCallback = callbackUrls.any { urlStr.startsWith(it) }
                if (startsWithCallback) {
                    // Extract nextUrl from query parameters!
                    // Construct the callback URL from "next" plus all other query parameters, their
                    // values encoded again
                    val nextUrlParam = requestUrl.getQueryParameter("next")
                    val callbackUrlWithParams = if (nextUrlParam != null) {
                        // Get all query parameter names and filter out "next"
                        val queryParamNames = requestUrl.getQueryParameterNames().filter { it != "next" }
                        val queryParamsString = queryParamNames
                            .map { key -> "$key=${Uri.encode(requestUrl.getQueryParameter(key))}" }
                            .joinToString("&")
                        
                        if (nextUrlParam.contains("?")) {
                            "$nextUrlParam&$queryParamsString"
                        } else {
                            "$nextUrlParam?$queryParamsString"
                        }
                    } else {
                        null
                    }
                    // The rebuilt URL is consumed only if its scheme is the app callback scheme.
                    // Otherwise the request continues to normal loading.
                    if (handleCallbackUrl(callbackUrlWithParams)) {
                        return true
                    }
                }
            }

            val cache = JsApi.cache
            if (cache.isNotEmpty()) {
                // While headers are cached, every http(s) navigation is reloaded with them and the
                // close button is not updated.
                webView.loadUrl(request.url.toString(), cache)
                return true
            }
            updateCloseButtonVisibility(requestUrl.toString())

            // The WebView loads the URL itself.
            return false
        }

        override fun onPageFinished(view: WebView, url: String?) {
            super.onPageFinished(view, url)
            // Tells the plugin manager that the page has finished loading. The ResultLambda is
            // built on this activity.
            WebChannelPluginManager.handleState(
                webView,
                "onPageLoaded",
                null,
                ResultLambda(this@PayWebViewHalfScreenActivity),
            )
        }
    }

    private inner class PayChromeClient(
        context: Context,
        api: JsApi
    ) : JsBridgeChromeClient(context, "ApJsBridge", api) {

        // ===== DT SDK 注入状态 =====
        private val TAG = "InjectDT"

        // 记录上一次的 URL，用来判断是否加载了新页面
        private var lastUrl: String? = null
        // 标记 DT SDK 是否已注入到当前页面
        private var isInjected = false

        // 仅在名单中的域名才注入 DT SDK
        private val WHITE_LIST = arrayOf(
            "shop.internal.example",
            "shop.example"
        )

        // 缓存 dt.min.js 的字符串内容（懒加载）
        private var dtScript: String? = null

        /**
         * Allows one injection per page. Progress at or below 25 resets the flag, a changed URL
         * resets it, and reaching 100 resets it after the last attempt.
         */
        override fun onProgressChanged(view: WebView, newProgress: Int) {
            super.onProgressChanged(view, newProgress)

            // 不超过 25%：通常是页面刚开始加载，还没到需要注入的时机
            if (newProgress <= 25) {
                isInjected = false
                return
            }

            // lastUrl 为 null（首次进入）或当前 URL 变化了，说明加载了新页面
            if (lastUrl == null || lastUrl != view.url) {
                isInjected = false
                lastUrl = view.url
            }

            // 执行注入
            injectDtSdk(view)

            // 加载完成后，重置注入状态，为下一次页面加载做准备
            if (newProgress == 100) {
                isInjected = false
            }
        }

        override fun onReceivedTitle(view: WebView?, title: String?) {
            super.onReceivedTitle(view, title)
            updateCloseButtonVisibility(view?.url)
            // Hiding the bar here is what lets onBackPressed move past its cancel branch.
            progressBar?.visibility = View.GONE
            logger.debug("onReceivedTitle: $title")

        }


        /**
         * 注入 DT SDK 到当前页面
         */
        private fun injectDtSdk(webView: WebView) {
            // 如果已经注入过了，直接跳过
            if (isInjected) return

            val url = webView.url

            try {
                // 获取当前页面的 host（如 shop.internal.example）
                val host = Uri.parse(url).host ?: return

                // 只对白名单域名注入
                for (item in WHITE_LIST) {
                    // This is a substring test, so a host like a.shop.example also matches.
                    if (host.contains(item)) {
                        Log.v(TAG, "try inject dt sdk into " + url)
                            // 从 assets 读取 dt.min.js 内容（只读一次）
                            if (dtScript == null) {
                                // Read from assets only once per client, then reused for later
                                // pages.
                                dtScript = webView.context.assets.open("jsapi/dt.min.js").use { it.readBytes() }.let {
                                    String(it)
                                }
                            }
                        webView.evaluateJavascript(dtScript!!) { value ->
                            Log.v(TAG, "inject succeed")
                        }
                        // Stops after the first listed host that matches, so the script runs at
                        // most once per attempt.
                        break
                    }
                }

                // 无论注入成功与否，都标记为已注入，避免重复执行
                isInjected = true

            } catch (e: Exception) {
                Log.e(TAG, "inject failed,url=$url, e=$e")
            }
        }
    }

    private fun updateCloseButtonVisibility(url: String?) {
        // With no URL, the button is always shown.
        if (url.isNullOrEmpty()) {
            closeButton.visibility = View.VISIBLE
        } else {
            val uri = try { Uri.parse(url) } catch (e: Throwable) { null }
            val host = uri?.let { WebChannelPluginManager.hostOf(it) }
            val config = host?.let { WebChannelPluginManager.findConfig(it) }
            // The button is hidden only when a config exists for the host and its hideCloseButton
            // is true.
            val hide = config?.hideCloseButton == true
            closeButton.visibility = if (hide) View.GONE else View.VISIBLE
        }
    }

    private fun handleCallbackUrl(url: String?) : Boolean {
        if (url == null) {
            return false
        }
        return try {
            val uri = Uri.parse(url)
            handleCallbackUri(uri)
        } catch (e: Exception) {
            false
        }
    }

    private fun handleCallbackUri(uri: Uri) : Boolean {
        // The expected scheme is DEBUG_PACKAGE_NAME, or packageName when that is null, followed by
        // ".asdkcallback". Any other scheme is left unhandled.
        if (uri.scheme != "${WebChannel.DEBUG_PACKAGE_NAME ?: packageName}.asdkcallback") {
            return false
        }
        val intent = Intent(this@PayWebViewHalfScreenActivity, DialogActivity::class.java)
        intent.setData(uri)
        startActivity(intent)
        // The flag is reset after DialogActivity is started, and this activity then finishes.
        DialogActivity.finished = false

        finish()
        return true
    }

    private fun sendResultCallback(result: String?) {
       if (!handleResultString(result)) {
           // When "true" is not a quoted status, it means no result should be sent. Any other
           // value sends a plain common callback, and this activity stays open.
           if (result == "true") {
               return
           }
           val uri: Uri =
               Uri.parse("${WebChannel.DEBUG_PACKAGE_NAME ?: packageName}.asdkcallback://common")
           val intent = Intent(this@PayWebViewHalfScreenActivity, DialogActivity::class.java)
           intent.setData(uri)
           startActivity(intent)
           DialogActivity.finished = false

       }
    }

    private fun sendCanceledCallback() {
        // Starts DialogActivity with status=canceled. This method does not finish this activity.
        val uri: Uri =
            Uri.parse("${WebChannel.DEBUG_PACKAGE_NAME ?: packageName}.asdkcallback://common?status=canceled")
        val intent = Intent(this@PayWebViewHalfScreenActivity, DialogActivity::class.java)
        intent.setData(uri)
        startActivity(intent)
        DialogActivity.finished = false
    }

    /**
     * The cases match strings that include their own double quotes, so a bare succeed returns
     * false. Callers act on the result themselves only when this returns false.
     */
    internal fun handleResultString(result: String?) : Boolean {
        return when (result) {
            "\"succeed\"" -> {
                // Starts DialogActivity with status=succeed and returns true. A "canceled" result
                // returns true through sendCanceledCallback.
                val uri: Uri =
                    Uri.parse("${WebChannel.DEBUG_PACKAGE_NAME ?: packageName}.asdkcallback://common?status=succeed")
                val intent = Intent(this@PayWebViewHalfScreenActivity, DialogActivity::class.java)
                intent.setData(uri)
                startActivity(intent)
                DialogActivity.finished = false
                true
            }
            "\"canceled\"" -> {
                sendCanceledCallback()
                true
            }
            else -> false
        }
    }
}
