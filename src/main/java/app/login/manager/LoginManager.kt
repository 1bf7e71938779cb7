/*
 * Holds the shared login state, the configured login methods and the current task, and starts
 * polling for that task's result. Initializing the object registers the lifecycle listener, which
 * calls startFetchLoginResult when the app changes between foreground and background. Polling only
 * goes ahead while the state holder reports Logging, and each call replaces the task's fetch and
 * timeout jobs.
 */
package app.login.manager

import app.login.LoginTask
import com.renrinex.android.asdk.base.LoginAutoTimeOutException
import com.renrinex.android.asdk.core.ASDKManager
import com.renrinex.android.asdk.core.DialogActivity
import com.renrinex.android.asdk.core.log.LoggerFactory
import com.renrinex.android.asdk.core.manager.ASDKAppLifecycleManager
import com.renrinex.android.asdk.core.net.entity.LoginMethod
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

object LoginManager {
    val stateHolder by lazy {
        LoginStateHolder()
    }
    val logger = LoggerFactory.getLogger("loginLog|LoginManagerLog")
    var loginMethods = arrayListOf<LoginMethod>()
    val pendingTasks = LinkedHashMap<Any, Any>()

    init {
        // This runs on first access to the object, so background changes are only seen after
        // something has touched LoginManager.
        ASDKAppLifecycleManager.addForegroundListener(LoginLifecycleListener())
    }

    var currentTask: LoginTask? = null

    /**
     * App-type methods are kept only if their package is installed at the required version or
     * newer; all other types pass through, in their original order.
     */
    fun getAvailableLoginMethods(): ArrayList<LoginMethod> {
        val availableLoginMethods = arrayListOf<LoginMethod>()
        loginMethods.forEach {
            if (it.type == LoginMethod.TYPE_APP) {
                if (LoginPackageChecker.isInstalledAtLeast(
                        it.package_name,
                        it.version_code
                    )
                ) {
                    availableLoginMethods.add(it)
                }
            } else {
                availableLoginMethods.add(it)
            }
        }
        return availableLoginMethods
    }


    fun startFetchLoginResult() {
        logger.info("----startFetchLoginResult----")
        if (this.stateHolder.state !is LoginState.Logging) {
            logger.info("轮询查询登录结果的时候,没有登录任务.")
            // 没有登录任务
            return
        }
        DialogActivity.launch(ASDKManager.app, null)

        this.currentTask?.apply {
            // Cancelling first keeps a repeated call from leaving an older fetch or timeout job
            // running beside the new ones.
            this.cancelJobs()

            this.fetchJob = CoroutineScope(Dispatchers.IO).launch {
                this@apply.logger.info("start fetch login result.")
                this@apply.fetchResultJob()
            }

            this.logger.info("start time out listener.")
            this.timeoutJob = CoroutineScope(Dispatchers.IO).launch {
                // After 1000 * 60 = 60,000 ms the task fails with a timeout, unless this job was
                // cancelled first.
                delay(1000 * 60L)
                this@apply.notifyFailure(LoginAutoTimeOutException())
            }
        }
    }
}
