/*
 * Lets the plugin script's result go straight to the activity's handleResultString; the lambda
 * holds a strong reference to the activity.
 */
package app.pay.webview

import com.renrinex.android.asdk.channel.web.PayWebViewHalfScreenActivity

/**
 * Takes the result of a plugin's onPageLoaded script as the half-screen pay page takes the result
 * of beforeBack: "succeed" or "canceled" ends the payment through the callback deep link.
 */
class ResultLambda(private val activity: PayWebViewHalfScreenActivity) : (String) -> Unit {
    override fun invoke(result: String) {
        activity.handleResultString(result)
    }
}
