/*
 * Models login as an idle object, plus states for an active task, a success with user info, and a
 * failure with an optional error.
 */
package app.login.manager

import app.login.LoginTask
import com.renrinex.android.asdk.base.LoginUserInfo

sealed class LoginState {
    object Idle : LoginState()
    data class Logging(val loginTask: LoginTask) : LoginState()
    data class LoginSuccess(val loginId: String, val userInfo: LoginUserInfo) : LoginState()
    data class LoginFail(val loginId: String, val error: Throwable?) : LoginState()
}
