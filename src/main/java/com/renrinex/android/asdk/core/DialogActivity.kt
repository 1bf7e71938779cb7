/*
 * Full-window trampoline activity that handles two kinds of intents. Return URIs whose scheme is
 * the package name (or WebChannel.DEBUG_PACKAGE_NAME when set) plus ".asdkcallback" go to
 * ASDKManager.onOutsidePayCallback. Intents flagged key_is_login are forwarded to another app as
 * an ACTION_VIEW login request. launch starts it and clears finished; close finishes the live
 * instance and sets finished, so any copy created afterwards closes itself in onCreate. Pause and
 * resume are reported to ASDKManager.
 */
package com.renrinex.android.asdk.core

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import app.asdk.ActivityLifecycleRegistry
import app.asdk.AppIdentity
import com.renrinex.android.asdk.channel.web.WebChannel
import com.renrinex.android.asdk.core.login.LoginActivity

class DialogActivity : Activity() {
    companion object {
        private var instance: DialogActivity? = null
        @JvmStatic
        var finished = false

        @JvmStatic
        fun close() {
            instance?.finish()
            // Set after finishing, so a start already queued before the next launch also closes
            // itself.
            finished = true
        }

        @JvmStatic
        fun launch(context: Context, uri: Uri?) {
            val intent = Intent(context, DialogActivity::class.java).apply {
                data = uri
            }
            if (context !is Activity) {
                // Starting an activity from a non-Activity context requires
                // FLAG_ACTIVITY_NEW_TASK.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
            // Cleared so the activity being started isn't closed by an earlier close().
            finished = false
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (finished) {
            finish()
            return
        }

        val data = intent?.data
        // A pay callback is forwarded and the activity finishes without setting instance or
        // registering with ActivityLifecycleRegistry.
        if (data?.scheme == (WebChannel.DEBUG_PACKAGE_NAME ?: packageName) + ".asdkcallback") {
            ASDKManager.onOutsidePayCallback(this, intent.data!!)
            finish()
            return
        }

        instance = this
        setContentView(R.layout.dialog_activity)

        window.setLayout(MATCH_PARENT, MATCH_PARENT)

        ActivityLifecycleRegistry.register(this)

        handleIntent()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // handleIntent reads getIntent(), so the new intent replaces the launching one; a login
        // request carries no data.
        setIntent(intent)
        val data = intent?.data
        if (data?.scheme == (WebChannel.DEBUG_PACKAGE_NAME ?: packageName) + ".asdkcallback") {
            // Unlike onCreate, the activity stays open here and handleIntent still runs on the
            // same intent.
            ASDKManager.onOutsidePayCallback(this, data)
        }
        handleIntent()
    }

    override fun onBackPressed() {
        Log.d("", "---------onBackPressed---------")
    }

    override fun onDestroy() {
        super.onDestroy()
        if (instance === this) instance = null
    }

    override fun onPause() {
        super.onPause()
        ASDKManager.onActivityPause(this)
    }

    override fun onResume() {
        super.onResume()
        ASDKManager.onActivityResume(this)
    }

    private fun handleIntent() {
        if (intent == null) {
            return
        }

        Log.d("","---------GameDemoActivityLog------1-onResult--${intent.data}")
        val isLogin = intent.getBooleanExtra("key_is_login", false)
        // Login request: open the given scheme, pinned to key_login_app when one is supplied.
        if (isLogin ) {
            val packageName = intent.getStringExtra("key_login_app")
            val scheme = intent.getStringExtra("key_login_scheme")

            val data = Uri.parse(scheme)
            val intent = Intent(Intent.ACTION_VIEW, data)
            // With no package, the system picks any app that handles the scheme.
            if (!TextUtils.isEmpty(packageName)) {
                intent.setPackage(packageName)
            }
            // The extras identify the caller: the login id from the launching intent, the app id,
            // this app's signature hash and its package name.
            intent.putExtra("login_id", this.intent.getStringExtra("login_id"))
            intent.putExtra("login_app_id", ASDKManager.appId)
            intent.putExtra("login_app_sign", AppIdentity.getSignatureHash())
            intent.putExtra("calling_package_name", this.packageName)

            try {
                startActivityForResult(intent, 1001)
            } catch (t: Throwable) {
                // A start failure, such as no app handling the URI, goes to
                // LoginActivity.loginListener under LoginActivity.loginId.
                LoginActivity.loginListener?.onFailed(LoginActivity.loginId, t)
            }
            finish()
        } else if(intent.data?.scheme == "${this.packageName}.logincallback"){
            Log.d("","---------GameDemoActivityLog-----2--onResult--${intent.data} ,${intent.getBooleanExtra("logincallback", false)}, ${intent.getStringExtra("UserInfo")}, ${intent.getStringExtra("outlogin")}")

            val isLoginSuccess = intent.getBooleanExtra("logincallback", false)
            val outLogin = intent.getStringExtra("outlogin")
            val userInfo = intent.getStringExtra("UserInfo")
            val error = Throwable("$outLogin;$userInfo")
            Log.d("", "---------GameDemoActivityLog------3-userInfo--$userInfo, $isLoginSuccess")

            finish()
        }
    }
}
