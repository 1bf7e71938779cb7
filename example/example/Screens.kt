/*
 * Plays the OS's task stack with its own list of ActivityControllers, fed by os(), which the
 * constructor installs as the host's everyTurn. Each os call does one thing: start the next intent
 * the app asked for, or else destroy finished screens and resume the top one. browserUrl stands
 * for the system browser in front, and while it is set nothing is resumed. The person's methods
 * read top, dialog and payUrl, so they act on what the last os turn left in front.
 */
package example

import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.recyclerview.widget.RecyclerView
import com.renrinex.android.asdk.core.ASDKManager
import com.renrinex.android.asdk.core.ChannelSelectActivity
import com.renrinex.android.asdk.core.R
import java.net.URL
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog

/**
 * The OS and the person around the SDK's screens under Robolectric. The OS part starts each
 * Activity the SDK asks for on top of the game (pausing the one below), drops finished ones
 * (resuming the one below), and stands for the system browser when a page opens outside the app.
 * The person's part taps a channel, reads the pay page, follows its links, leaves it, and answers
 * dialogs.
 */
class Screens(private val host: GameHost) {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Screens in start order, the last in front; resumed is the one resumed screen, or null.
     */
    private val stack = mutableListOf<ActivityController<out Activity>>()
    private var resumed: ActivityController<out Activity>? = null

    /** The address the system browser shows; null while the app is in front. */
    var browserUrl: String? = null

    init {
        // Replaces any everyTurn set earlier.
        host.everyTurn = ::os
    }

    /** The screen in front of the game (the last one not finishing). */
    val top: Activity? get() = stack.map { it.get() }.lastOrNull { !it.isFinishing }

    /** True once the OS has dropped every finished screen. */
    val settled: Boolean get() = stack.none { it.get().isFinishing }

    /** The dialog that waits for an answer (not a progress one), if any. */
    val dialog: AlertDialog?
        get() = ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing && it !is ProgressDialog }

    /** One step of the OS: starts what was asked for, else drops the finished screens and resumes the top one. */
    fun os() {
        // One intent per turn; finished screens are dropped only once no intent is pending.
        val intent = shadowOf(app).nextStartedActivity
        if (intent != null) return start(intent)
        val done = stack.filter { it.get().isFinishing }
        // A finished screen that is resumed is paused first, so stop always follows pause.
        done.forEach { if (it === resumed) pauseTop(); it.stop().destroy() }
        stack.removeAll(done)
        // Resumes only when nothing is resumed and the browser isn't in front; an empty stack
        // leaves resumed null.
        if (browserUrl == null && resumed == null) resumed = stack.lastOrNull()?.resume()
    }

    private fun pauseTop() {
        resumed?.pause()
        resumed = null
    }

    /** Starts an Activity of the app on top; an intent that none takes goes to the browser. */
    private fun start(intent: Intent) {
        // The current screen pauses before the new one starts, as on a device.
        pauseTop()
        // No activity of the app resolves the intent, so the browser takes its address; starting
        // an app activity clears browserUrl.
        val info = app.packageManager.resolveActivity(intent, 0)?.activityInfo
        browserUrl = if (info == null) intent.dataString else null
        if (info == null) return
        @Suppress("UNCHECKED_CAST")
        val c = Robolectric.buildActivity(Class.forName(info.name) as Class<Activity>, intent).create()
        // An activity that finishes during onCreate is destroyed and never joins the stack; others
        // run to visible and become the resumed one.
        if (c.get().isFinishing) c.destroy() else stack.add(c.start().postCreate(null).resume().visible().also { resumed = it })
    }

    /** What waits for the person: a dialog, the channel choice or the pay page; null while the SDK works. */
    fun waiting(): String? {
        // A dialog is reported first, even over the channel screen.
        dialog?.let { return "dialog: ${shadowOf(it).title}: ${shadowOf(it).message}" }
        if (top is ChannelSelectActivity && browserUrl == null) {
            // Lists "0 A, 1 B"; these indexes are what choose takes.
            return "channel choice: " + ASDKManager.channelManager.channels.withIndex().joinToString { "${it.index} ${it.value.name}" }
        }
        // The page is fetched anew on every call; after <body> its tags turn into spaces.
        return payUrl()?.let { "pay page ${if (browserUrl == null) "in the app" else "in the browser"} $it: " + page().substringAfter("<body>").replace(Regex("<[^>]*>"), " ").trim() }
    }

    /** The pay page's address, in the app's page or the browser. */
    fun payUrl(): String? = browserUrl ?: top?.takeIf { it.findViewById<View?>(R.id.web_view) != null }?.intent?.dataString

    /** Taps channel [index] (-1: the close button), then "Pay now". */
    fun chooseChannel(index: Int) {
        val top = top as ChannelSelectActivity
        // -1 clicks the close button and returns without choosing a channel.
        if (index < 0) return top.findViewById<View>(R.id.channel_select_close).let { it.performClick(); Unit }
        val list = top.findViewById<RecyclerView>(R.id.channel_select_product_recycler_view)
        list.scrollToPosition(index)
        // Pumps the looper up to 20 s until the scrolled row is laid out; the next line assumes it
        // is.
        host.runUntil { list.findViewHolderForAdapterPosition(index) != null }
        list.findViewHolderForAdapterPosition(index)!!.itemView.performClick()
        top.findViewById<View>(R.id.channel_select_play).performClick()
    }

    /** The pay page's text, fetched as the browser does. */
    fun page(): String = URL(payUrl()!!).readText()

    /** The pay page's links. */
    fun links(): List<String> = Regex("href=\"([^\"]+)\"").findAll(page()).map { it.groupValues[1] }.toList()

    /** Follows a link of the pay page: inside the app's page its WebView client gets it, else the browser opens it. */
    fun follow(link: String) {
        val uri = Uri.parse(link)
        val web = if (browserUrl == null) top?.findViewById<WebView>(R.id.web_view) else null
        // With no in-app web view, an ACTION_VIEW starts, and os sends it to the browser when no
        // app activity resolves it.
        if (web == null) {
            app.startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            return
        }
        // The client's override is called directly with a main-frame GET made by a gesture; its
        // return value is ignored, so no page load happens here.
        web.webViewClient.shouldOverrideUrlLoading(web, object : WebResourceRequest {
            override fun getUrl() = uri
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })
    }

    /** Leaves the pay page for the game: back on the app's page, or back from the browser. */
    fun leavePage() {
        // In the app, back goes to the top screen and os drops it once it finishes; from the
        // browser, clearing browserUrl lets the next os turn resume the top.
        if (browserUrl == null) return top!!.onBackPressed()
        browserUrl = null
    }

    /** Answers the waiting dialog. */
    fun answer(yes: Boolean) {
        // Positive button for yes, negative for no; with no dialog waiting, the !! throws.
        dialog!!.getButton(if (yes) AlertDialog.BUTTON_POSITIVE else AlertDialog.BUTTON_NEGATIVE).performClick()
    }
}
