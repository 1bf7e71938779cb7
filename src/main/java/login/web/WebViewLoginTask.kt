/*
 * Starts a login by appending request parameters to the login method's URL and opening the result.
 * A TYPE_WEBVIEW method opens in PayWebViewActivity, and any other type goes to whichever app
 * handles ACTION_VIEW. The parameters are the package name, app id, login id as request_id,
 * signature hash, method id as provider and the current language code. The base class's logLogin
 * runs first.
 */
package login.web

import android.content.Intent
import android.net.Uri
import app.asdk.AppIdentity
import app.login.LoginTask
import com.renrinex.android.asdk.base.LoginListener
import com.renrinex.android.asdk.channel.web.PayWebViewActivity
import com.renrinex.android.asdk.core.ASDKManager
import com.renrinex.android.asdk.core.log.LoggerFactory
import com.renrinex.android.asdk.core.net.entity.LoginMethod
import locale.LocaleProvider
import locale.LanguageCode
import Logs.Logger2
import java.net.URI

internal class WebViewLoginTask(loginId: String, type: LoginMethod, listener: LoginListener) :
    LoginTask(loginId, type, listener) {

    @JvmField
    val logger2: Logger2 = LoggerFactory.getLogger("loginLog|WebViewLoginTaskLog")

    override fun logLogin() {
        super.logLogin()
        val context = ASDKManager.app
        val loginMethod = this.loginMethod
        val loginId = this.loginId
        val url = loginMethod.url
        val queryPairs = listOf(
            "package_name" to context.packageName,
            "app_id" to ASDKManager.appId,
            "request_id" to loginId,
            "app_sign" to AppIdentity.getSignatureHash(),
            "provider" to loginMethod.method_id,
            "language" to LanguageCode.toCode(LocaleProvider.current())
        )
        // Values are inserted as they are, with no encoding step here, so app_id=7 and
        // request_id=abc give app_id=7&request_id=abc. The check below parses the URL with
        // java.net.URI, which throws URISyntaxException on malformed input.
        val query = queryPairs.joinToString("&") { "${it.first}=${it.second}" }
        // Append to an existing query string if the URL already has one
        val newUrl = if (URI(url).query == null) {
            "$url?$query"
        } else {
            "$url&$query"
        }
        // Both URLs go to the debug log, and the new one includes the login id and signature hash.
        logger2.debug("oldUrl: ${loginMethod.url}")
        logger2.debug("newUrl: $newUrl")
        // Only TYPE_WEBVIEW keeps the login inside the app, and only that path passes login_id as
        // an extra.
        if (loginMethod.type == LoginMethod.TYPE_WEBVIEW) {
            val uri = Uri.parse(newUrl)
            val intent = Intent(context, PayWebViewActivity::class.java)
            intent.data = uri
            intent.putExtra("login_id", loginId)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        } else {
            // If no installed app handles the URI, startActivity throws ActivityNotFoundException,
            // which this method does not catch.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(newUrl))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }

}
