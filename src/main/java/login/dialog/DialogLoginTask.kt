/*
 * Starts a login by opening DialogActivity in a new task. The extras carry the login method's
 * package name and URL, the app id, the app's signature hash and the login id. The base class's
 * logLogin runs first, and the dialog is then marked as not finished.
 */
package login.dialog

import android.content.Intent
import app.asdk.AppIdentity
import app.login.LoginTask
import com.renrinex.android.asdk.base.LoginListener
import com.renrinex.android.asdk.core.ASDKManager
import com.renrinex.android.asdk.core.DialogActivity
import com.renrinex.android.asdk.core.net.entity.LoginMethod

internal class DialogLoginTask(
    loginId: String,
    type: LoginMethod,
    listener: LoginListener
) :
    LoginTask(loginId, type, listener) {

    override fun logLogin() {
        super.logLogin()
        val context = ASDKManager.app

        val intent = Intent(context, DialogActivity::class.java)
        // The context is the application rather than an activity, which requires a new task to
        // start an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.putExtra("key_is_login", true)
        intent.putExtra("key_login_app", loginMethod.package_name)
        intent.putExtra("key_login_scheme", loginMethod.url)
        intent.putExtra("key_login_app_id", ASDKManager.appId)
        intent.putExtra("key_login_app_sign", AppIdentity.getSignatureHash())
        intent.putExtra("login_id", loginId)
        context.startActivity(intent)
        // Cleared after the launch request is sent; the activity itself starts later.
        DialogActivity.finished = false
    }
}
