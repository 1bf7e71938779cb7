/*
 * Plays the person and the OS through the SDK's login. open calls login and builds LoginActivity
 * from the intent the SDK started. tap clicks a method and builds what came next: the in-app page
 * screen, or a DialogActivity that must finish, followed by the login app's request. Each closing
 * step ends in gone(), which fails at once if the screen did not finish. Calls follow the person's
 * order: open first; visit needs page, answerInApp needs appRequest, closePage needs pageScreen.
 */
package example

import android.app.Activity
import android.content.Intent
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.webkit.WebView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.renrinex.android.asdk.channel.web.PayWebViewActivity
import com.renrinex.android.asdk.core.DialogActivity
import com.renrinex.android.asdk.core.R
import com.renrinex.android.asdk.core.login.FindAccountActivity
import com.renrinex.android.asdk.core.login.LoginActivity
import com.renrinex.android.asdk.core.login.LoginMethodAdapter
import com.renrinex.android.asdk.unitywrapper.UnityPurchaseHelper
import java.net.URL
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import standin.StandInLoginApp

/**
 * The person and the OS around the SDK's login screens under Robolectric. The OS starts each
 * screen the SDK asks for and drops it once finished, stands for the browser, and hands the login
 * app its request; the person picks a method, signs in on the page or in the app, closes a screen
 * or presses back, and comes back to the game.
 */
class LoginSteps(private val host: GameHost) {
    private val app = RuntimeEnvironment.getApplication()
    val loginApp = StandInLoginApp(host.server)
    lateinit var screen: ActivityController<LoginActivity>
    /** The page the chosen web method opened (in the browser or in the app's page screen). */
    var page: String? = null
    private var pageScreen: ActivityController<PayWebViewActivity>? = null
    /** The request the login app got. */
    var appRequest: Intent? = null

    /** The game calls login(); the login screen opens. */
    fun open() {
        UnityPurchaseHelper.login()
        // nextStarted skips waiting screens; setup brings the login screen to resumed.
        screen = Robolectric.buildActivity(LoginActivity::class.java, nextStarted()).setup()
    }

    /**
     * Looked up on the current screen at each use.
     */
    private val list get() = screen.get().findViewById<RecyclerView>(R.id.login_methods_list)

    /** The method ids the screen lists. */
    fun methods(): List<String> = (list.adapter as LoginMethodAdapter).methodList.map { it.method_id }

    /** Taps [methodId]; the screen closes, and what the method opens comes up. */
    fun tap(methodId: String) {
        // The position is the method's index in the adapter's list, and its holder must already be
        // laid out.
        list.findViewHolderForAdapterPosition(methods().indexOf(methodId))!!.itemView.performClick()
        gone(screen)
        val next = nextStarted()!!
        // page is the data of whatever started next, whichever branch follows.
        page = next.dataString
        when (next.component?.className) {
            PayWebViewActivity::class.java.name -> pageScreen = Robolectric.buildActivity(PayWebViewActivity::class.java, next).setup()
            DialogActivity::class.java.name -> {
                // The DialogActivity carrying key_is_login must finish by itself; the intent after
                // it is the login app's request.
                gone(Robolectric.buildActivity(DialogActivity::class.java, next).setup())
                appRequest = nextStarted()
            }
        }
    }

    /** The browser's part: fetches the page (a visit signs the person in) and gives its text. */
    fun visit(): String = URL(page!!).readText()

    /** Back on the page screen: it closes. */
    fun closePage() {
        // The page screen must finish on back, or gone throws.
        pageScreen!!.get().onBackPressed()
        gone(pageScreen!!)
    }

    /** The person signs in in the login app. */
    fun answerInApp(): Boolean = loginApp.answer(appRequest!!)

    /** Taps the login screen's title, which closes it. */
    fun close() {
        screen.get().findViewById<View>(R.id.game_name).performClick()
        gone(screen)
    }

    fun back() {
        // The login screen must finish on back.
        screen.get().onBackPressed()
        gone(screen)
    }

    /** Taps the find-account link; gives the address the contact page loads, then closes that page. */
    fun findAccount(): String? {
        // The text must hold exactly one clickable span; single throws otherwise.
        val text = screen.get().findViewById<TextView>(R.id.contact_us_view).text as Spanned
        text.getSpans(0, text.length, ClickableSpan::class.java).single().onClick(screen.get().findViewById(R.id.contact_us_view))
        val find = Robolectric.buildActivity(FindAccountActivity::class.java, nextStarted()).setup()
        // The WebView is the container's second child.
        val web = find.get().findViewById<RelativeLayout>(R.id.web_view_container).getChildAt(1) as WebView
        find.get().findViewById<View>(R.id.game_name).performClick()
        gone(find)
        // The last address the WebView was asked to load, still readable after its screen closed.
        return shadowOf(web).lastLoadedUrl
    }

    /** The next screen asked for, past the SDK's waiting screen while it fetches a result (DialogActivity, not shown here). */
    private fun nextStarted(): Intent? = generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { !waiting(it) }

    /**
     * A DialogActivity with key_is_login is the login dialog and is kept; without that extra it is
     * the waiting screen.
     */
    private fun waiting(intent: Intent) = intent.component?.className == DialogActivity::class.java.name && !intent.hasExtra("key_is_login")

    /** The OS's part in each turn: drops the waiting screen as it is asked for, so that no later step finds it. */
    fun os() {
        // Peeks first, so a non-waiting intent stays queued for nextStarted.
        while (shadowOf(app).peekNextStartedActivity()?.let(::waiting) == true) shadowOf(app).nextStartedActivity
    }

    /** The OS drops a finished screen. */
    private fun gone(c: ActivityController<out Activity>) {
        // check throws IllegalStateException naming the activity.
        check(c.get().isFinishing) { "${c.get()} did not close" }
        c.close()
    }
}
