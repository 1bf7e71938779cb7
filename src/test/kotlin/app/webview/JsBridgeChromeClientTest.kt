/*
 * Checks JsBridgeChromeClient end to end through onJsPrompt. A page's prompt message is a JSON
 * call carrying method, argument types, arguments and a from marker, and the client answers with a
 * JSON object of code and result. PageApi's @JsMethod methods run at once and return their value;
 * its @AndroidMethod is answered at once and run later on the main looper. The tests also cover
 * the injected script, the activity recorded in ReportContext, and the error answers for an
 * unmatched signature, a throwing method, bad JSON, a foreign caller and a missing or finished
 * Activity.
 */
package app.webview

import android.app.Activity
import android.os.Looper
import android.webkit.JsPromptResult
import app.jsreport.ReportContext
import com.tencent.qqlive.module.jsapi.api.O8u3007oO8u300788_2
import jsbridge.AndroidMethod
import jsbridge.JsMethod
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class JsBridgeChromeClientTest {

    /**
     * PageApi extends O8u3007oO8u300788_2 and is passed to the client as its API object; saved
     * lets the test see when the void method has run.
     */
    class PageApi : O8u3007oO8u300788_2() {
        var saved: String? = null

        @JsMethod
        fun price(name: String, count: Int, factor: Double): String = "$name:${count * factor}"

        @AndroidMethod
        fun save(value: String) {
            saved = value
        }

        @JsMethod
        fun fail(): String = throw IllegalStateException("no stock")
    }

    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val api = PageApi()
    private val client = JsBridgeChromeClient(activity, "ApJsBridge", api)

    /** What the page's prompt() gets back, as a WebView hands the prompt to the chrome client. */
    private fun prompt(message: String): String {
        // The result is read back from stringResult after onJsPrompt returns true, which shows the
        // prompt was handled.
        val result = JsPromptResult { }
        assertTrue(client.onJsPrompt(null, "https://shop.example/pay", message, "", result))
        return result.stringResult
    }

    /**
     * types and args are raw JSON list contents pasted into the call, and from defaults to the
     * marker the bridge accepts.
     */
    private fun call(method: String, types: String, args: String, from: String = "qqlive") =
        """{"method":"$method","types":[$types],"args":[$args],"from":"$from"}"""

    @Test
    fun pagePromptRunsApiMethodAndGetsJsonAnswer() {
        // The injected script names the bridge "ApJsBridge" and defines a.price for the @JsMethod
        // and Android.save for the @AndroidMethod.
        val js = client.bridge.injectedJs
        assertTrue(js, js.contains("(\"ApJsBridge\", \"") && js.contains("a.price=") && js.contains("Android.save="))

        // price gets "tea", 3 and 2.5 and returns the name plus 3 * 2.5, so the result is
        // "tea:7.5".
        assertEquals("""{"code": 200, "result": "tea:7.5"}""",
            prompt(call("price", "\"string\",\"number\",\"number\"", "\"tea\",3,2.5")))
        // Handling a call records the bound activity's toString in
        // ReportContext.firstBindActivity.
        assertEquals(activity.toString(), ReportContext.firstBindActivity)
        // A backslash and a newline in a string result are escaped.
        assertEquals("""{"code": 200, "result": "C:\\pay\nx:7.5"}""",
            prompt(call("price", "\"string\",\"number\",\"number\"", """"C:\\pay\nx",3,2.5""")))

        // A void method answers at once and runs later on the main thread.
        assertEquals("""{"code": 200, "result": null}""", prompt(call("save", "\"string\"", "\"x\"")))
        assertNull(api.saved)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("x", api.saved)
    }

    @Test
    fun failedCallsAnswerWithErrorCodes() {
        // Only one "string" type is given, so no price method matches, and the message names the
        // signature as price_S.
        assertEquals("""{"code": 500, "result": "not found method(price_S) with valid parameters"}""",
            prompt(call("price", "\"string\"", "\"tea\"")))
        // An exception thrown by the method is caught, and its message follows "method execute
        // error:" with code 500.
        assertEquals("""{"code": 500, "result": "method execute error:no stock"}""", prompt(call("fail", "", "")))
        // Unparsable JSON also ends as a 500 execute error.
        assertTrue(prompt("{not json").startsWith("""{"code": 500, "result": "method execute error:"""))
        // A call not made by the bridge's script is consumed with an empty answer.
        assertEquals("", prompt(call("price", "", "", from = "other")))

        // A bridge on the application context, with no Activity bound, still answers.
        val appClient = JsBridgeChromeClient(activity.application, "ApJsBridge", PageApi())
        // handleCall can also be called directly, without a prompt. With no Activity it answers
        // with the activity error rather than a method-not-found error, so the Activity is checked
        // first.
        assertEquals("""{"code": 500, "result": "method execute error: activity not longer exist"}""",
            appClient.bridge.handleCall(call("price", "", "")))

        // After finish, the same call that succeeded earlier gets the activity error, so a bound
        // but finishing Activity also fails the call.
        activity.finish()
        assertEquals("""{"code": 500, "result": "method execute error: activity not longer exist"}""",
            prompt(call("price", "\"string\",\"number\",\"number\"", "\"tea\",3,2.5")))
    }
}
