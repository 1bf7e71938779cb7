/*
 * Wraps a LoginListener so that each login result is logged, stored in LoginManager.stateHolder
 * and passed to the wrapped listener. After that, LoginManager.currentTask is cleared and
 * DialogActivity is closed. onSucceed turns a success whose openId is the text "null" into a
 * failure.
 */
package com.renrinex.android.asdk.core.login

import com.renrinex.android.asdk.base.LoginListener
import com.renrinex.android.asdk.base.LoginUserInfo
import com.renrinex.android.asdk.core.DialogActivity
import app.login.manager.LoginManager
import app.login.manager.LoginState

/**
 * 登录回调代理：记录结果、更新登录状态并转发给原回调
 */
class LoginListenerProxy(val delegate: LoginListener) : LoginListener {
    override fun onFailed(loginId: String, error: Throwable) {
        LoginManager.logger.info("登录失败, ${error.message}")
        LoginManager.stateHolder.state = LoginState.LoginFail(loginId, error)
        delegate.onFailed(loginId, error)
        LoginManager.currentTask = null
        DialogActivity.close()
    }

    override fun onSucceed(loginId: String, userInfo: LoginUserInfo) {
        // This compares against the literal string "null", not a null reference. Such a result
        // goes through onFailed, so the state becomes LoginFail and the cleanup runs only once.
        if (userInfo.openId == "null") {
            onFailed(loginId, Throwable("userInfo_parse_error:$userInfo"))
            return
        }
        LoginManager.logger.info("登录成功, openId: ${userInfo.openId}")
        LoginManager.stateHolder.state = LoginState.LoginSuccess(loginId, userInfo)
        delegate.onSucceed(loginId, userInfo)
        LoginManager.currentTask = null
        DialogActivity.close()
    }
}
