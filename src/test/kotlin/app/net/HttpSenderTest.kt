/*
 * Runs ApiClient against a local HTTP server that returns a chosen status, body and declared
 * length, and checks which exception each bad answer produces. The answer helper points the
 * business host list at that server, makes one call and returns what it threw.
 */
package app.net

import app.api.remote.ApiClient
import com.renrinex.android.asdk.base.ASDKNetworkException
import com.renrinex.android.asdk.core.net.entity.CreateOrderReq
import com.renrinex.android.asdk.core.net.entity.DeviceInfo
import com.renrinex.android.asdk.core.net.entity.GetConfigReq
import com.renrinex.android.asdk.core.net.entity.GetPayListReq
import com.renrinex.android.asdk.core.net.entity.GetProductReq
import com.sun.net.httpserver.HttpServer
import host.HostRegistry
import java.io.IOException
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** A request's answer: only HTTP 200 goes on, a retcode other than 0 fails it, and so does a cut or undecodable one. */
@RunWith(RobolectricTestRunner::class)
class HttpSenderTest {
    private fun answer(
        status: Int,
        body: String,
        length: Int = body.length,
        call: suspend ApiClient.() -> Any = { getProduct(GetProductReq(listOf("p1"), 1)) },
    ): Exception {
        // Port 0 lets the system pick a free port, which is read back below through
        // server.address.port.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            val bytes = body.toByteArray()
            // Declaring a length larger than the body, such as 100 for the one byte "{", makes the
            // client see a cut answer.
            ex.sendResponseHeaders(status, length.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
        HostRegistry.bizHosts.clear()
        // The host list is shared process-wide, so it is cleared first, leaving this server as the
        // only business host.
        HostRegistry.bizHosts.add("http://127.0.0.1:${server.address.port}/")
        try {
            // withTimeout stops the call after 10 seconds if it hangs.
            runBlocking { withTimeout(10_000) { ApiClient(RuntimeEnvironment.getApplication()).call() } }
            fail("no error")
            // fail is a void Java method, so Kotlin needs this throw to see that the block never
            // falls through. AssertionError is an Error, so the catch below lets it pass.
            throw AssertionError()
        } catch (e: Exception) {
            return e
        } finally {
            // Stops at once, without waiting for open exchanges.
            server.stop(0)
        }
    }

    @Test
    fun non200AndRetcodeFail() {
        val http = answer(503, "busy") as ASDKNetworkException
        // A non-200 answer has no retcode of its own and is reported as -1.
        assertEquals(-1, http.retcode)
        assertTrue(http.toString(), http.toString().contains("httpCode=503"))
        val api = answer(200, """{"retcode":7,"errmsg":"closed","data":""}""") as ASDKNetworkException
        assertEquals(7, api.retcode)
        // The error names the API method, here get_product for getProduct.
        assertEquals("get_product", api.method)
    }

    @Test
    fun cutOrUndecodableAnswersFail() {
        assertTrue(answer(200, "{", 100) is IOException)
        assertTrue(answer(200, "{", 100) { getPayList(GetPayListReq("a", 0, "", "", DeviceInfo.EMPTY, listOf())) } is IOException)
        val order = CreateOrderReq("a", 0, "", "", "o1", "1", "p1", "", "", DeviceInfo.EMPTY, 1, "", "")
        assertTrue(answer(200, """{"retcode":0,"errmsg":"","data":"A"}""") { createOrder(order) } is IllegalArgumentException)
        // data holds {"iv":"i","value":"x"}: a value that is not Base64 of gzip data
        val config = answer(200, """{"retcode":0,"errmsg":"","data":"eyJpdiI6ImkiLCJ2YWx1ZSI6IngifQ=="}""") { getConfig(GetConfigReq()) }
        assertTrue(config.toString(), config is IllegalArgumentException)
    }
}
