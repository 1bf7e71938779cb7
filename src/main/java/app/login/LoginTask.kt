/*
 * Polls for the result of one login id, passes success or timeout to the listener on the main
 * thread, then reports the outcome through LoginReporter. fetchResultJob calls getOpenInfo for up
 * to three rounds. A legal result goes to reportSuccess; if no round succeeds, handleTimeout runs.
 * Both paths, and notifyFailure, end in cancelJobs, which stops whatever coroutines callers stored
 * in timeoutJob and fetchJob.
 */
package app.login

import app.login.manager.LoginReporter
import com.renrinex.android.asdk.base.ASDKNetworkException
import com.renrinex.android.asdk.base.LoginListener
import com.renrinex.android.asdk.base.LoginTimeOutException
import com.renrinex.android.asdk.base.LoginUserInfo
import com.renrinex.android.asdk.core.ASDKManager
import com.renrinex.android.asdk.core.log.LoggerFactory
import com.renrinex.android.asdk.core.net.entity.GetOpenInfoReq
import com.renrinex.android.asdk.core.net.entity.GetOpenInfoRsp
import com.renrinex.android.asdk.core.net.entity.LoginMethod
import com.renrinex.android.asdk.core.net.entity.OpenInfo
import com.renrinex.android.asdk.core.net.entity.UserInfo
import com.renrinex.android.asdk.core.net.entity.checkLegal
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * 1、处理登录结果上报到SDK
 * 2、处理登录超时
 * 3、处理fetch登录结果
 */
abstract class LoginTask(
    val loginId: String,
    /**
     * 登录入口
     * */
    val loginMethod: LoginMethod,
    /**
     * 登录结果监听器
     * */
    val listener: LoginListener
) {

    /**
     * Set outside this class; null means cancelJobs has nothing to cancel here.
     */
    var timeoutJob: Job? = null
    var fetchJob: Job? = null
    val logger = LoggerFactory.getLogger("loginLog|LoginManagerLogTask")

    final override fun toString(): String {
        return "login task, loginId: $loginId, type: $loginMethod, listener: ${listener.hashCode()}"
    }

    open fun logLogin() {
        logger.info("login $loginMethod, listener: ${listener.hashCode()}")
    }

    suspend fun fetchResultJob() {
        logger.info("begin fetch login result.")

        // Round n waits retryDelays[n]. With three rounds only the first three 1000 ms entries are
        // read, so a full miss spends about 3000 ms in delays plus request time.
        val retryDelays = intArrayOf(1000, 1_000, 1_000, 1_000, 1_000, 1_000, 1_000, 1_000, 1_000, 1_000)

        var loginSuccess = false

        // True only when a round delivered success; loginSuccess carries the same fact to the
        // timeout check below.
        val foundByPolling: Boolean = run {
            repeat(3) { epoch ->
                val delayTime = retryDelays[epoch.coerceAtMost(retryDelays.lastIndex)]
                logger.info("epoch: $epoch begin. nextDelayTime: $delayTime")
                // 仅网络请求本身的异常按本轮失败处理
                val ret: GetOpenInfoRsp? = try {
                    ASDKManager.service.getOpenInfo(GetOpenInfoReq(loginId))
                } catch (e: ASDKNetworkException) {
                    logger.debug("epoch: $epoch fetch error, reason: ${e.method}")
                    null
                }
                if (ret != null) {
                    // A retcode of 0 is not enough on its own: openInfo must also pass checkLegal
                    // before the non-null assertion on the next line is reached.
                    if (ret.retcode == 0 && checkLegal(ret.openInfo)) {
                        logger.info("login success.")
                        reportSuccess(ret.openInfo!!, ret.userInfo)
                        loginSuccess = true
                        return@run true
                    } else {
                        logger.info("login no result, code: ${ret.retcode}, msg: ${ret.errmsg}, retry query after ${delayTime}ms")
                    }
                }
                // Reached after a network error as well as after a non-success response, so every
                // unsuccessful round, including the last, waits before the loop moves on.
                delay(timeMillis = delayTime.toLong())
            }
            false
        }

        logger.info("通过轮询是否找到结果: $foundByPolling")

        // Three rounds without a legal result are treated as a login timeout, not as a network
        // failure.
        if (!loginSuccess) {
            handleTimeout()
        }
    }

    /**
     * 登录失败回调
     */
    suspend fun notifyFailure(e: Throwable) {
        withContext(Dispatchers.Main, LoginFailureNotifier(this, e))
        cancelJobs()
    }

    /**
     * 登录成功回调
     */
    private suspend fun reportSuccess(openInfo: OpenInfo, userInfo: UserInfo?) {
        // The listener is called on the main dispatcher before the jobs are cancelled and the
        // result is reported.
        withContext(Dispatchers.Main) {
            listener.onSucceed(loginId, LoginUserInfo.convertFromOpenInfo(openInfo, userInfo))
        }
        cancelJobs()
        // 上报登录结果
        val openId = userInfo?.openId
        // With no userInfo, the openId sent in the report is an empty string.
        LoginReporter.reportLoginResult(
            loginId,
            loginMethod,
            null,
            openId.orEmpty()
        )
    }

    /**
     * 取消所有任务
     */
    fun cancelJobs() {
        // The null checks only decide whether a line is logged, since the safe calls already skip
        // null jobs.
        if (fetchJob != null) {
            logger.info("close fetch login result..")
            fetchJob?.cancel()
        }
        if (timeoutJob != null) {
            logger.info("close time out listener.")
            timeoutJob?.cancel()
        }
    }

    /**
     * 处理超时
     */
    private suspend fun handleTimeout() {
        // A new LoginTimeOutException is created for the report, separate from the one passed to
        // the listener.
        withContext(Dispatchers.Main) {
            listener.onFailed(loginId, LoginTimeOutException())
        }
        cancelJobs()
        // 上报登录结果
        LoginReporter.reportLoginResult(
            loginId,
            loginMethod,
            LoginTimeOutException(),
            ""
        )
    }

}
