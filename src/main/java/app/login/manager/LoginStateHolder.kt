/*
 * Holds a mutable login state starting at Idle; LoginManager checks it before polling.
 */
package app.login.manager

class LoginStateHolder {
    var state: LoginState = LoginState.Idle
}
