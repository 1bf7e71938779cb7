/*
 * Builds login analytics events and posts them through BriviRoHelper, logging each one at debug
 * level first. reportLoginResult fills the error fields from the optional throwable and adds the
 * package, login id, method id and user id, then sends them as epoch_login_result.
 */
package app.login.manager

import app.briviro.BriviRoHelper
import app.purchase.report.fillErrorFields
import com.renrinex.android.asdk.core.ASDKManager
import com.renrinex.android.asdk.core.log.LoggerFactory
import com.renrinex.android.asdk.core.net.entity.LoginMethod

object LoginReporter {
    private val logger = LoggerFactory.getLogger("loginLog|LoginReportLog")

    fun reportLoginResult(loginId: String, loginMethod: LoginMethod, e: Throwable?, userId: String) {
        val params = mutableMapOf<String, Any>().fillErrorFields(e)
        params["package_name"] = ASDKManager.app.packageName
        params["login_id"] = loginId
        // The method's id, not a display name, is reported under login_method_name.
        params["login_method_name"] = loginMethod.method_id
        params["login_user_id"] = userId
        reportEvent("epoch_login_result", params)
    }

    fun reportEvent(
        eventName: String,
        params: Map<String, Any?>
    ) {
        logger.debug("登录上报: [${eventName}], $params")
        BriviRoHelper.postCustomEvent(eventName, params)
    }
}
