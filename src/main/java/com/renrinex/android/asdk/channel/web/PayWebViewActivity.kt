/*
 * Shows a payment page in a full-screen WebView, loading the URL from the launching Intent's data
 * and finishing at once when there is none. Before loading, if the page's domain is in
 * WebCookies.hostSet, it writes device, language, version and channel values as cookies for that
 * URL. UrlInterceptClient keeps http and https navigation inside the WebView, reissuing it with
 * DomainList.cache as extra headers when that map has entries, and sends other schemes to
 * DialogActivity or the system. WebChromeJsClient copies page titles into the toolbar and
 * evaluates a bundled script once per page on listed hosts.
 */
package com.renrinex.android.asdk.channel.web

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.widget.Toolbar

import com.huawei.hms.framework.common.Logger
import com.renrinex.android.asdk.core.DialogActivity
import com.renrinex.android.asdk.core.R
import com.renrinex.android.asdk.core.log.LoggerFactory

import client.util.ClientUtils
import cookie.WebCookies
import app.asdk.AppIdentity
import app.webview.JsBridgeChromeClient
import locale.LanguageCode
import locale.LocaleProvider
import Logs.Log2 as Log
import app.login.manager.LoginManager
import app.report.QimeiManager

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

import unnamed.DomainList

class PayWebViewActivity : Activity() {

    /**
     * Created anew in every onCreate and shared with WebChromeJsClient.
     */
    lateinit var jsBridgeApi: DomainList

    /**
     * Both views are looked up on first use, so they must not be read before setContentView runs
     * in onCreate.
     */
    val toolbar: Toolbar by lazy{findViewById(R.id.tool_bar)}
    val webView: WebView by lazy{findViewById(R.id.web_view)}
    private var pageUrl: String? = null
    /**
     * Stays empty when no login_id extra was passed, and closePage then only finishes.
     */
    private var loginId: String = ""

    /**
     * Back walks the WebView history first and closes the page only when there is no earlier
     * entry.
     */
    override fun onBackPressed() {
        if(webView.canGoBack()){
            webView.goBack()
        }else{
            closePage()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 修状态栏
        window.statusBarColor = Color.WHITE
        window?.decorView?.let { decorView ->
            decorView.systemUiVisibility = decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }

        setContentView(R.layout.pay_webview_activity)

        jsBridgeApi = DomainList()
        // The static cache is emptied so that headers left from an earlier page are not attached
        // to this page's navigations.
        DomainList.cache.clear()

        // File and content URLs may load, but scripts in file URLs may not reach other files or
        // origins.
        webView.settings.apply {
            allowFileAccess = true
            javaScriptEnabled = true
            allowFileAccessFromFileURLs = false
            allowUniversalAccessFromFileURLs = false
            allowContentAccess = true
        }
        // 指定一个webviewClient和JS回调的ChromeClient
        webView.webViewClient = UrlInterceptClient()
        webView.webChromeClient = WebChromeJsClient(this, jsBridgeApi)

        // 判断是否指定额外开启DOM storage（其他的setting都是无脑开启）
        if(intent?.data != null && PayWebViewHalfScreenActivity.DomStorageMatcher().matchesDomStorageConfig(intent?.data.toString())){
            webView.settings.domStorageEnabled = true
        }

        pageUrl = intent?.data?.toString()
        loginId = intent.getStringExtra("login_id") ?: ""

        // pageUrl is null exactly when the Intent carries no data URI.
        if (pageUrl == null) {
            finish()
            return
        }

        // 为允许的域名同步cookie字段
        val allowedHosts = WebCookies.allowedHosts
        try {
            if(!TextUtils.isEmpty(pageUrl) && pageUrl != null){
                val httpUrl = pageUrl?.toHttpUrlOrNull()
                // toHttpUrlOrNull returns null for anything that is not an http or https URL, so
                // no cookies are written for other URLs.
                if(httpUrl != null){
                    val pageHost = WebCookies.domainOf(httpUrl)
                    // Cookies are written only when the domain from WebCookies.domainOf is in
                    // hostSet.
                    if (WebCookies.hostSet.contains(pageHost)){
                        WebCookies.applyCookies(this, pageUrl!!, allowedHosts)

                        // qimei36 falls back to qimei. If both are null, the app_client_id cookie
                        // is skipped and only an error is logged.
                        var qimei36: String? = QimeiManager.getInstance().qimei36
                        if (qimei36 == null) {
                            Logger.e("syncCookie", "qimei36 == null")
                            qimei36 = QimeiManager.getInstance().qimei
                        }
                        if(qimei36 == null){
                            Logger.e("syncCookie", "qimei == null")
                        }else{
                            WebCookies.setCookie(this, pageUrl!!, WebCookies.buildCookie("app_client_id", qimei36, pageHost).toString())
                        }

                        val androidId = AppIdentity.getAndroidId(this)
                        if(androidId == null){
                            Logger.e("syncCookie", "androidID == null")
                        }else{
                            WebCookies.setCookie(this, pageUrl!!, WebCookies.buildCookie("android_client_id", androidId, pageHost).toString())
                        }
                        // The remaining cookies are always written for a matching host, each built
                        // with pageHost.
                        WebCookies.setCookie(this, pageUrl!!, WebCookies.buildCookie("app_lang", LanguageCode.toLanguageCode(LocaleProvider.currentLocale()), pageHost).toString())
                        WebCookies.setCookie(this, pageUrl!!, WebCookies.buildCookie("app_client_version", ClientUtils.version, pageHost).toString())
                        WebCookies.setCookie(this, pageUrl!!, WebCookies.buildCookie("app_cirsi", QimeiManager.riskSdId, pageHost).toString())
                        WebCookies.setCookie(this, pageUrl!!, WebCookies.buildCookie("app_cirdi", QimeiManager.deviceId, pageHost).toString())
                        WebCookies.setCookie(this, pageUrl!!, WebCookies.buildCookie("from_channel_id", ClientUtils.channel, pageHost).toString())
                    }
                }
            }
        }catch (e:Exception){
            // Any failure while writing cookies is printed and ignored, so the page still loads,
            // possibly with only some of its cookies set.
            e.printStackTrace()
        }

        webView.loadUrl(pageUrl.toString())

        toolbar.setNavigationIcon(R.drawable.ic_close)
        toolbar.setNavigationOnClickListener{
            closePage()
        }


    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * The login result is fetched only when a login_id was supplied at launch.
     */
    fun closePage(){
        if(loginId.length > 0){
            LoginManager.startFetchLoginResult()
        }
        finish()
    }

    inner class UrlInterceptClient: WebViewClient(){
        // Intercept URL loading
        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            // Returning false lets the WebView load the URL itself.
            if (request == null) return false

            log.debug("======shouldOverrideUrlLoading==1===${request.url}")

            val uri = request.url ?: return false
            val scheme = uri.scheme ?: return false
            if (scheme == "https" || scheme == "http") {
                val params = DomainList.cache
                // When headers are cached, the WebView's own load is cancelled and the URL is
                // loaded again with those headers added as extra HTTP headers.
                if (params.isNotEmpty()) {
                    webView.loadUrl(request.url.toString(), params)
                    return true
                }
                return false
            }

            val intent = Intent(Intent.ACTION_VIEW, uri)
            try {
                // A scheme equal to the package name plus ".asdkcallback" (for package x.y,
                // "x.y.asdkcallback") hands the URI to DialogActivity and finishes without
                // closePage, so no login result is fetched.
                if(uri.scheme == packageName + ".asdkcallback"){
                    DialogActivity.launch(this@PayWebViewActivity, uri)
                    finish()
                }else{
                    // Any other scheme goes to the system as ACTION_VIEW. If nothing handles it,
                    // the exception is printed and the URL still counts as handled.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(intent)
                }
            }catch (e: Exception){
                e.printStackTrace()
            }
            return true
        }



    }

    inner class WebChromeJsClient: JsBridgeChromeClient{
        /**
         * True once the current page has been checked for injection. onProgressChanged resets it
         * when the URL changes or loading restarts.
         */
        var injected: Boolean = false
        var lastPageUrl: String? = null
        /**
         * Read from assets on first use and reused for every later page.
         */
        var dtScript: String? = null

        // log tag，扫描日志时分辨用的
        val TAG = "InjectDT"

        /**
         * Entries are matched as substrings of the page host.
         */
        val hostWhitelist = arrayOf("appshop.corp.example", "appshop.example")


        constructor(ownerActivity: Context, api: DomainList) : super(ownerActivity, "ApJsBridge", api)


        private fun injectDtSdk(view: WebView) {
            // 如果已经注入过dt sdk，直接返回
            if (injected) {
                return
            }
            var url: String? = null
            try {
                url = view.url
                // A URL without a host returns before injected is set, so the check is retried on
                // the next progress update.
                val host = Uri.parse(url).host ?: return

                // 在白名单中的url才注入，其它的不处理
                for (wh in hostWhitelist) {
                    if (!host.contains(wh)) continue
                    Log.info(TAG, "try inject dt sdk into $url")

                    // 准备dt sdk注入脚本
                    if (dtScript == null) {
                        dtScript = view.context.assets.open("jsapi/dt.min.js").use { it.readBytes() }.toString(Charsets.UTF_8)
                    }

                    // 评估 JS 代码
                    view.evaluateJavascript(dtScript!!) { s: String? -> Log.info(TAG, "inject succeed") }
                    break
                }
                // The flag is set even when no entry matched, so a page outside the list is
                // checked only once.
                injected = true
            } catch (ex: Exception) {
                // 注入失败记下日志，但不做其它处理
                Log.error(TAG, "inject failed,url=" + url + ", e=" + ex)
            }
        }

        /**
         * 页面进度变化时注入dt sdk
         */
        override fun onProgressChanged(view: WebView, newProgress: Int) {
            super.onProgressChanged(view, newProgress)

            // Progress 10 clears the flag. At 30 on a new URL, the URL is recorded and injection
            // is tried. At 60 on the same URL, injected is already true and nothing happens. At
            // 100, injection is tried again before the flag is cleared.
            if (newProgress > 25) { // progress超过25表示页面开始加载了

                // url变化时重置注入状态，重新注入dt sdk
                if (lastPageUrl == null || lastPageUrl != view.url) {
                    lastPageUrl = view.url
                    injected = false
                }

                // 尝试注入dt sdk，注意：如果上面代码生效，injected会为true，避免重复注入
                injectDtSdk(view)
            } else {
                injected = false // progress重置了说明将开始加载新页面
            }

            // 注入后置空从而下次可以注入新页面
            if (newProgress == 100) {
                injected = false
            }
        }

        override fun onReceivedTitle(view: WebView?, title: String?) {
            super.onReceivedTitle(view, title)
            // The toolbar always shows the page's latest title.
            toolbar.setTitle(title)
            log.debug("onReceivedTitle: ${title}")
        }
    }

    companion object{
        /**
         * One logger is shared by all instances and by the inner clients.
         */
        val log = LoggerFactory.getLogger("PayWebViewActivityLog")
    }

}
