package app.login.manager

import com.renrinex.android.asdk.core.manager.ASDKAppLifecycleManager
import com.renrinex.android.asdk.core.net.entity.LoginMethod

class LoginLifecycleListener : ASDKAppLifecycleManager.BackgroundListener {
    /**
     * isBackground is only logged, so going to background and returning both trigger a poll while a
     * non-WebView task is pending.
     */
    override fun onBackgroundChanged(isBackground: Boolean) {
        LoginManager.logger.info("login statusChange: isBack:${isBackground}, loggingTask:${LoginManager.currentTask}")
        val task = LoginManager.currentTask
        if (task == null) {
            LoginManager.logger.info("登录成功/登录失败,无需轮询")
            return
        }

        // WebView logins are not polled
        when (task.loginMethod.type) {
            LoginMethod.TYPE_WEBVIEW -> {
                return
            }
        }

        LoginManager.startFetchLoginResult()

    }
}
