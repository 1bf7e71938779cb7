/*
 * Checks RequestUtil's signature header map against a known HMAC-SHA256 value, and checks its post
 * retries against a local server that answers 500 "busy" twice and then 200 "ok".
 */
package com.tencent.tddiag.util

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RequestUtilTest {

    @Test
    fun signatureIsLowercaseHexHmacSha256OfContentUnderAppKey() {
        // RFC 4231, test case 2
        assertEquals(mapOf("AppId" to "a1", "Signature" to "5bdcc146bf60754e6a042426089575c75a003f089d2739839dec58b964ec3843"),
            RequestUtil.generateSignature("a1", "Jefe", "what do ya want for nothing?"))
    }

    @Test
    fun failedPostIsRetriedOnlyWhenRetryCountIsAboveOne() {
        var calls = 0
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            calls++
            val (status, text) = if (calls < 3) 500 to "busy" else 200 to "ok"
            exchange.sendResponseHeaders(status, text.length.toLong())
            exchange.responseBody.write(text.toByteArray())
            exchange.close()
        }
        server.start()
        try {
            RequestUtil.setEnvironment("http://127.0.0.1:${server.address.port}/")
            // With retry count 1, a single call is made and the 500 body is returned as it is.
            assertEquals("busy", RequestUtil.postRequest("x", emptyMap(), "{}", 1))
            assertEquals("ok", RequestUtil.postRequest("x", emptyMap(), "{}", 3))
            // The second post makes calls 2 and 3: call 2 gets 500 and is retried, and call 3
            // returns "ok", for three calls in all.
            assertEquals(3, calls)
        } finally {
            server.stop(0)
        }
    }
}
