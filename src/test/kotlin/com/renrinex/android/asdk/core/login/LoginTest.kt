/*
 * Plays the login flow against GameHost's server and login app. GameHost records the messages sent
 * to Unity, and LoginSteps acts as the person on the login screen. Each test inits the SDK in
 * @Before and waits for it. Results arrive as a message name (LoginOnSucceed or LoginOnFailed)
 * followed by a space and a payload. @After closes the screen, the host's activity and the server,
 * in that order.
 */
package com.renrinex.android.asdk.core.login

import android.content.Intent
import android.net.Uri
import com.renrinex.android.asdk.core.DialogActivity
import com.renrinex.android.asdk.unitywrapper.UnityPurchaseHelper
import example.GameHost
import example.LoginSteps
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import standin.StandInLoginApp

/** Login as Unity calls it, against the stand-in server's login page and login app. */
@RunWith(RobolectricTestRunner::class)
class LoginTest {
    private val host = GameHost()
    private val person = LoginSteps(host)

    @Before
    fun init() {
        UnityPurchaseHelper.init("demo-app", false)
        assertTrue(host.awaitInit())
    }

    @After
    fun stop() {
        // no screen stays started for the next test's process lifecycle
        runCatching { person.screen.close() }
        host.controller.close()
        host.server.stop()
    }

    /**
     * Returns the first message recorded under either name. The !! fails the test if none arrives.
     */
    private fun answer() = host.await("LoginOnSucceed", "LoginOnFailed")!!

    /**
     * A failure must start with "LoginOnFailed " and name the expected exception somewhere after
     * it. The whole answer is used as the assertion message.
     */
    private fun assertFailed(answer: String, error: String) =
        assertTrue(answer, answer.startsWith("LoginOnFailed ") && answer.contains(error))

    @Test
    fun browserLoginGivesTheUser() {
        person.open()
        person.tap("browser")
        // After the person taps browser, the page shown carries a request_id parameter for the
        // pending login.
        assertTrue(person.page!!.contains("request_id="))
        // The block runs while the game is away: here the person visits the page and is signed in.
        // The answer is then read after the return.
        host.leaveAndReturn { assertTrue(person.visit().contains("Signed in as Ann Player")) }
        val answer = answer()
        assertTrue(answer, answer.startsWith("LoginOnSucceed "))
        // The user JSON is everything after the first space.
        val user = Json.parseToJsonElement(answer.substringAfter(' ')).jsonObject
        assertEquals("u-1001", user.getValue("openId").jsonPrimitive.content)
        assertEquals("union-1001", user.getValue("unionId").jsonPrimitive.content)
        val token = user.getValue("accessToken").jsonPrimitive.content
        assertTrue(token.isNotEmpty())
        // the token stays out of the system log
        assertTrue(ShadowLog.getLogs().none { token in it.msg })
    }

    @Test
    fun closingOrBackCancels() {
        person.open()
        person.close()
        // Closing and going back both end the login with CancelLoginException. The second open
        // shows a new login can start after a cancel.
        assertFailed(answer(), "CancelLoginException")
        person.open()
        person.back()
        assertFailed(answer(), "CancelLoginException")
    }

    @Test
    fun noLoginOnTheServerTimesOut() {
        person.open()
        person.tap("browser")
        host.leaveAndReturn()
        // Leaving and returning without signing in on the server ends the login with
        // LoginTimeOutException.
        assertFailed(answer(), "LoginTimeOutException")
        // each return to the game polls 3 times (here more than once: every test's init watches the process)
        assertTrue(host.server.received.count { it.first == "get_open_info" } >= 3)
    }

    @Test
    fun aSecondLoginReplacesAPendingOne() {
        person.open()
        person.tap("browser")
        person.open()
        person.tap("browser")
        // One of the two logins ends with IsLoggingInException, and the other still succeeds once
        // the person signs in.
        assertFailed(answer(), "IsLoggingInException")
        host.leaveAndReturn { person.visit() }
        assertTrue(answer().startsWith("LoginOnSucceed "))
    }

    @Test
    fun appMethodOnlyWithItsAppAtTheVersion() {
        person.open()
        assertEquals(listOf("browser", "web"), person.methods())
        person.close()
        person.loginApp.install(1)
        person.open()
        // With the login app installed at version 1, the method list is unchanged.
        assertEquals(listOf("browser", "web"), person.methods())
        person.close()
        person.loginApp.install(2)
        person.open()
        // At version 2, the app method appears, listed before browser and web.
        assertEquals(listOf("app", "browser", "web"), person.methods())
    }

    /** A running dialog acts on the intent it is handed: a login request, a login callback. */
    @Test
    fun runningDialogTakesTheNewIntent() {
        DialogActivity.finished = false
        val dialog = Robolectric.buildActivity(DialogActivity::class.java).setup()
        // A login intent with the login app's package and scheme makes the running dialog start an
        // activity in that package.
        dialog.newIntent(Intent().putExtra("key_is_login", true).putExtra("key_login_app", StandInLoginApp.PACKAGE)
            .putExtra("key_login_scheme", "standinlogin://login"))
        assertEquals(StandInLoginApp.PACKAGE, shadowOf(dialog.get()).nextStartedActivity?.`package`)
        val back = Robolectric.buildActivity(DialogActivity::class.java).setup()
        back.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("${back.get().packageName}.logincallback://login")))
        assertTrue(back.get().isFinishing)
        dialog.close()
        back.close()
    }

    @Test
    fun contactLinkOpensTheContactPageInTheLanguage() {
        person.open()
        // The contact link is the contact page with language=en-US added.
        assertEquals("https://login.vendor.example/contact-us?language=en-US", person.findAccount())
    }
}
