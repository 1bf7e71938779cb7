/*
 * Activity that lists the login methods from LoginManager in a RecyclerView, reports a page-show
 * event, and offers a contact link that opens FindAccountActivity. Outcomes go to the
 * LoginListener kept in the companion: closing through the game_name view or pressing back reports
 * a CancelLoginException with the stored loginId. loginId is read from the "login_id" intent extra
 * in onCreate and passed on to the adapter and to each reported event.
 */
package com.renrinex.android.asdk.core.login

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.UnderlineSpan
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.login.manager.LoginManager
import app.login.manager.LoginReporter
import com.renrinex.android.asdk.base.CancelLoginException
import com.renrinex.android.asdk.base.LoginListener
import com.renrinex.android.asdk.core.ASDKManager
import com.renrinex.android.asdk.core.R
import com.renrinex.android.asdk.core.log.LoggerFactory

class LoginActivity : Activity() {

    /**
     * loginId and loginListener live in the companion, so every instance shares them and they
     * outlive the activity; with no listener set, cancellations are reported nowhere.
     */
    companion object LoginCompanion {
        @JvmStatic
        private val logger = LoggerFactory.getLogger("loginLog|LoginActivityLog")
        var loginId: String = ""
        var loginListener: LoginListener? = null
        /**
         * Finishes first, then tells the listener the user cancelled.
         */
        fun onCloseClicked(activity: LoginActivity, view: View) {
            activity.finish()
            loginListener?.onFailed(loginId, CancelLoginException("select login method title close"))
        }
    }

    override fun onBackPressed() {
        // super finishes the activity; the cancel report follows.
        super.onBackPressed()
        loginListener?.onFailed(loginId, CancelLoginException("select login method back pressed"))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If the extra is missing, toString on null gives the text "null", which becomes loginId.
        loginId = intent.getStringExtra("login_id").toString()
        logger.debug("LoginActivity onCreate")
        setContentView(R.layout.login_activity)
        // login_methods is "" when there are no methods; otherwise it is the list of method_id
        // values as text, so ids a and b give "[a, b]".
        LoginReporter.reportEvent("login_select_page_show", mapOf(
            "package_name" to ASDKManager.app.packageName,
            "login_id" to loginId,
            "login_method_num" to LoginManager.getAvailableLoginMethods().size,
            "login_methods" to (if(LoginManager.getAvailableLoginMethods().size == 0) "" else LoginManager.getAvailableLoginMethods().map { it.method_id }.toString()),
        ))

// 设置全面屏沉浸模式，使状态栏透明
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        var flags = window.decorView.systemUiVisibility
        flags = flags or (View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
        window.decorView.systemUiVisibility = flags
        window.statusBarColor = Color.TRANSPARENT

// 确保状态栏图标是暗色的（深色图标在透明背景上可见）
        val decorView = window.decorView
        decorView.systemUiVisibility = decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR

        // Runs after setContentView so findViewById can find the views.
        setupViews()
// 允许布局延伸到屏幕边界之外
        window.setFlags(
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
        )
    }

    private fun setupViews() {
        val recyclerView = findViewById<RecyclerView>(R.id.login_methods_list)
        recyclerView.layoutManager = LinearLayoutManager(this)
        // The adapter's list is replaced with the current methods, and notifyDataSetChanged
        // redraws it.
        val adapter = LoginMethodAdapter(this).apply {
            this.loginId = LoginActivity.loginId
            methodList.clear()
            methodList.addAll(LoginManager.getAvailableLoginMethods())
            notifyDataSetChanged()
        }
        recyclerView.adapter = adapter

        val contactUsView = findViewById<TextView>(R.id.contact_us_view)
        // The two strings are joined with a space, and the part after the '?' becomes the link.
        val text = resources.getString(R.string.already_have_an_account) + " " + resources.getString(R.string.contact_us_s)

        // Text without a '?' ends setup here, so the link styling and the close listener below are
        // not set up.
        if(!text.contains('?')) return
        // Splits on every '?' and takes the second piece: "A?B?C" gives "B".
        val contactUsStr = text.split('?')[1]
        // indexOf returns the first occurrence of that text. For "A?B", contactUsStr is "B" and start
        // is 2, so positions 2 to 3 are styled.
        val start = text.indexOf(contactUsStr)
        val spannableString = SpannableString(text)
        spannableString.setSpan(UnderlineSpan(), start, start + contactUsStr.length, 0)
        spannableString.setSpan(ForegroundColorSpan(resources.getColor(R.color.button_bg_blue)), start, start + contactUsStr.length,
            Spanned.SPAN_EXCLUSIVE_INCLUSIVE)

        // A tap reports find_account_click and then opens FindAccountActivity.
        val clickSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                logger.info("click find account.")
                LoginReporter.reportEvent("find_account_click", mapOf(
                    "package_name" to ASDKManager.app.packageName,
                    "login_id" to loginId,
                ))
                val context: Context = this@LoginActivity
                val intent = Intent(context, FindAccountActivity::class.java)
                if(context !is Activity) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context.startActivity(intent)
            }
        }

        spannableString.setSpan(clickSpan, start, start + contactUsStr.length, Spanned.SPAN_EXCLUSIVE_INCLUSIVE)

        // A transparent highlight hides the tint drawn over the link while it is pressed.
        contactUsView.highlightColor = Color.TRANSPARENT
// 核心：处理触摸事件分发
        contactUsView.movementMethod = LinkMovementMethod.getInstance()
        contactUsView.text = spannableString

        // Tapping game_name cancels login through onCloseClicked.
        findViewById<TextView>(R.id.game_name).setOnClickListener {
            onCloseClicked(this, it)
        }
    }
}
