package app.net

import app.api.remote.ApiClient
import com.renrinex.android.asdk.base.ASDKNetworkException
import com.renrinex.android.asdk.core.net.entity.GetProductReq
import com.sun.net.httpserver.HttpServer
import host.HostRegistry
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** A request's answer: only HTTP 200 goes on, and a retcode other than 0 fails it. */
@RunWith(RobolectricTestRunner::class)
class HttpSenderTest {
    private fun answer(status: Int, body: String): ASDKNetworkException {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            val bytes = body.toByteArray()
            ex.sendResponseHeaders(status, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
        HostRegistry.bizHosts.clear()
        HostRegistry.bizHosts.add("http://127.0.0.1:${server.address.port}/")
        try {
            runBlocking { ApiClient(RuntimeEnvironment.getApplication()).getProduct(GetProductReq(listOf("p1"), 1)) }
            fail("no error")
            throw AssertionError()
        } catch (e: ASDKNetworkException) {
            return e
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun non200AndRetcodeFail() {
        val http = answer(503, "busy")
        assertEquals(-1, http.retcode)
        assertTrue(http.toString(), http.toString().contains("httpCode=503"))
        val api = answer(200, """{"retcode":7,"errmsg":"closed","data":""}""")
        assertEquals(7, api.retcode)
        assertEquals("get_product", api.method)
    }
}
