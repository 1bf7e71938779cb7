/*
 * Full-screen activity that shows a web page in a WebView built in code, placed under a 92dp top
 * margin, and closes when the game_name view is tapped. The page URL gets a language query
 * parameter taken from WebCookies and encoded with UrlEncoder. Links using http or https load
 * inside the WebView, while any other scheme is handed to the system as an ACTION_VIEW intent.
 */
package com.renrinex.android.asdk.core.login

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.RelativeLayout
import com.renrinex.android.asdk.core.R
import com.renrinex.android.asdk.core.log.LoggerFactory
import cookie.WebCookies
import sdkcommon.UrlEncoder
import app.asdk.QueryPairFormatter
import java.net.URI

class FindAccountActivity : Activity() {
    /**
     * onCloseClicked ignores the view and only finishes the activity.
     */
    companion object FindAccountCompanion {
        @JvmStatic
        private val logger = LoggerFactory.getLogger("loginLog|FindAccountActivityLog")

        fun onCloseClicked(activity: FindAccountActivity, view: View) {
            activity.finish()
        }
    }

    /**
     * Both are assigned in loadContactPage, which onCreate calls, so webView must not be read
     * before onCreate has run.
     */
    private var webViewContainer: RelativeLayout? = null
    private lateinit var webView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        logger.debug("onCreate")
        setContentView(R.layout.find_account_activity)

// 设置全面屏沉浸模式，使状态栏透明
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        var flags = window.decorView.systemUiVisibility
        // LAYOUT_STABLE and LAYOUT_FULLSCREEN let content draw under the status bar, which is made
        // transparent just below.
        flags = flags or (View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
        window.decorView.systemUiVisibility = flags
        window.statusBarColor = Color.TRANSPARENT

// 确保状态栏图标是暗色的（深色图标在透明背景上可见）
        val decorView = window.decorView
        // ORing keeps the layout flags set above while adding dark status bar icons.
        decorView.systemUiVisibility = decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR

// 允许布局延伸到屏幕边界之外
        window.setFlags(
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
        )

        loadContactPage()
    }


    private fun loadContactPage() {
        webViewContainer = findViewById(R.id.web_view_container)
        // Built with the application context and added to the container by hand rather than
        // inflated from the layout.
        webView = WebView(applicationContext)
        webView.settings.apply{
            allowFileAccess = true
            javaScriptEnabled = true
            allowFileAccessFromFileURLs = true
            allowContentAccess = true
        }
        webView.webViewClient = object : WebViewClient() {

            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {
                Log.d("","==shouldOverrideUrlLoading=="+request?.url)
                // A null request, url or scheme returns false, so the WebView handles the load as
                // usual.
                if(request == null) return false
                val url = request.url ?: return false
                val scheme = url.scheme ?: return false
                if (scheme == "https" || scheme == "http") return false

                // Any other scheme, such as mailto, goes to an ACTION_VIEW intent. Both success
                // and a caught exception, for example when no app handles the scheme, return true,
                // so the WebView never tries to load that link itself.
                return try {
                    // 尝试唤起其他应用
                    val intent = Intent(Intent.ACTION_VIEW, url).apply {
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    startActivity(intent)
                    true
                } catch (e: Exception) {
                    e.printStackTrace()
                    Log.d("","==shouldOverrideUrlLoading=exception="+e.message)
                    true
                }
            }
        }

        val layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // Keeps the page below the header area; on a screen with density 2.75 this is 253 pixels.
        layoutParams.topMargin = 92.dp
        webView.layoutParams = layoutParams
        // The layout must contain web_view_container, or this throws.
        webViewContainer!!.addView(webView)
        val params = listOf("language" to UrlEncoder.encode(WebCookies.getLanguage()))
        // Pairs are joined with "&"; with the single language pair no separator appears.
        val paramsString = params.joinToString("&",transform = QueryPairFormatter)
        val contactUri = URI("https://login.vendor.example/contact-us")
        // contactUri has no query, so the first branch runs and the parameters follow a "?".
        val pageUrl = if(contactUri.query == null) {
            "https://login.vendor.example/contact-us?$paramsString"
        } else {
            "https://login.vendor.example/contact-us&$paramsString"
        }
        logger.debug("uri: $pageUrl")
        webView.loadUrl(pageUrl)
        findViewById<View>(R.id.game_name).setOnClickListener {
            onCloseClicked(this, it)
        }
    }

    /**
     * Rounds to the nearest pixel: at density 2, 92 gives 184.5, which truncates to 184.
     */
    private val Int.dp: Int
        get() = (this * resources.displayMetrics.density + .5f).toInt()
}
