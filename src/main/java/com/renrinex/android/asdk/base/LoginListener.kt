package com.renrinex.android.asdk.base

/**
 * Callbacks carry the login id; LOGIN_ID_UN_ASSIGNED is the no-id placeholder.
 */
interface LoginListener : ASDKPublic {

    fun onSucceed(loginId: String, loginUserInfo: LoginUserInfo)

    fun onFailed(loginId: String, throwable: Throwable)

    companion object {

        /**
         * Placeholder login id meaning that no id has been assigned.
         */
        const val LOGIN_ID_UN_ASSIGNED = "Unassigned"
    }
}
