/*
 * Shows one row per LoginMethod in methodList, with its title and a Glide-loaded icon, and starts
 * a login when a row is tapped. A tap records the method in LoginManager.pendingTasks and reports
 * a click event. It then wraps LoginActivity.loginListener in a LoginListenerProxy and builds a
 * DialogLoginTask for app-type methods or a WebViewLoginTask for any other type. A task still
 * marked as logging is cancelled and failed with IsLoggingInException before the new task becomes
 * currentTask with state Logging. The hosting Activity is then finished.
 */
package com.renrinex.android.asdk.core.login

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.renrinex.android.asdk.base.IsLoggingInException
import com.renrinex.android.asdk.base.LoginListener
import com.renrinex.android.asdk.core.ASDKManager
import com.renrinex.android.asdk.core.R
import com.renrinex.android.asdk.core.net.entity.LoginMethod
import app.login.LoginTask
import app.login.manager.LoginManager
import app.login.manager.LoginReporter
import app.login.manager.LoginState
import login.dialog.DialogLoginTask
import login.web.WebViewLoginTask
import util.LogMessageBuilder
import java.text.SimpleDateFormat
import java.util.Date

class LoginMethodAdapter(val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * The adapter never calls a notify method itself, so changes to this list appear only after
     * the caller notifies.
     */
    var methodList = ArrayList<LoginMethod>()
    /**
     * Each row's click listener captures the value at bind time, so rows bound before this changes
     * keep the old id.
     */
    var loginId = ""

    override fun getItemCount(): Int {
        return methodList.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val holder = holder as LoginMethodViewHolder
        // Skips a position past the end of the list; such a row keeps its previous content and
        // click listener.
        if (methodList.size > position) {
            val loginMethod = methodList[position]
            holder.bind(loginMethod, loginId)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view =
            LayoutInflater.from(context).inflate(R.layout.login_method_item, parent, false)
        return LoginMethodViewHolder(view)
    }

    class LoginMethodViewHolder(val rootView: View) : RecyclerView.ViewHolder(rootView) {
        var iconView: ImageView = itemView.findViewById(R.id.login_methods_icon)
        var titleView: TextView = itemView.findViewById(R.id.login_methods_text)

        fun bind(loginMethod: LoginMethod, loginId: String) {
            titleView.text = loginMethod.title
            Glide.with(ASDKManager.app)
                .load(loginMethod.icon)
                .into(iconView)

            // Replaced on every bind, so a recycled row always starts the method it shows now.
            rootView.setOnClickListener {
                handleClick(this@LoginMethodViewHolder, loginId, loginMethod, it)
            }
        }

        companion object {
            private fun handleClick(
                holder: LoginMethodViewHolder,
                loginId: String,
                loginMethod: LoginMethod,
                view: View?
            ) {
                // With no listener nothing is started or reported, but the Activity below is still
                // finished.
                val listener: LoginListener? = LoginActivity.loginListener
                if (listener != null) {
                    // A second tap with the same loginId overwrites the earlier entry.
                    LoginManager.pendingTasks[loginId] = loginMethod
                    val params: MutableMap<String, String> = mutableMapOf()
                    params["package_name"] = ASDKManager.app.packageName
                    params["login_id"] = loginId
                    params["login_method_name"] = loginMethod.method_id
                    LoginReporter.reportEvent("login_method_click", params)
                    val proxy = LoginListenerProxy(listener)
                    // Any type other than TYPE_APP, including unknown ones, uses the web view
                    // flow.
                    val task: LoginTask = if (loginMethod.type == LoginMethod.TYPE_APP) {
                        DialogLoginTask(loginId, loginMethod, proxy)
                    } else {
                        WebViewLoginTask(loginId, loginMethod, proxy)
                    }
                    LoginManager.logger.info(
                        LogMessageBuilder.newBuilder("start login. ")
                            .append(
                                SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date(System.currentTimeMillis()))
                            )
                            .append(", msg: ").append(task)
                            .toString()
                    )
                    // 废弃仍在进行中的旧登录任务
                    if (LoginManager.stateHolder.state is LoginState.Logging && LoginManager.currentTask != null) {
                        LoginManager.logger.info(
                            LogMessageBuilder.newBuilder("存在进行中的登录任务, 准备废弃: ")
                                .append(LoginManager.currentTask).append('.')
                                .toString()
                        )
                        val oldTask = LoginManager.currentTask
                        if (oldTask != null) {
                            oldTask.cancelJobs()
                            // The old task's listener receives both ids. If it is a
                            // LoginListenerProxy, it also sets state to LoginFail, clears
                            // currentTask and closes DialogActivity.
                            oldTask.listener.onFailed(
                                oldTask.loginId,
                                IsLoggingInException(task.loginId, oldTask.loginId)
                            )
                        }
                    }
                    // Set only after the old task's failure callback, since
                    // LoginListenerProxy.onFailed resets currentTask to null and the state to LoginFail.
                    LoginManager.stateHolder.state = LoginState.Logging(task)
                    LoginManager.currentTask = task
                    task.logLogin()
                }
                // With a non-Activity context, the screen is left open.
                if (holder.rootView.context is Activity) {
                    (holder.rootView.context as Activity).finish()
                }
            }
        }
    }


}
