/*
 * Stand-in for the diagnosis server (outside this project) that TDDiag's core talks to: it takes
 * the signed JSON posts ".../config" and ".../upload", checks the Signature header (lowercase hex
 * HMAC-SHA256 of the body under the app's key) and keeps every accepted request in `received`.
 * A config pull is answered with the server time; an upload carries its files Base64-encoded.
 */
package standin

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import java.util.Base64
import java.util.concurrent.LinkedBlockingQueue
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/** appKeys: the key of each known app id. */
class DiagRoute(private val appKeys: Map<String, String>) : HttpHandler {

    /** One accepted request: kind is "config" or "upload". */
    class Received(val kind: String, val appId: String, val body: JsonObject) {
        /** An upload's files, name to text. */
        val files: Map<String, String>
            get() = body.getAsJsonArray("files")?.associate {
                val file = it.asJsonObject
                file.get("name").asString to String(Base64.getDecoder().decode(file.get("content").asString))
            } ?: emptyMap()
    }

    val received = LinkedBlockingQueue<Received>()

    override fun handle(exchange: HttpExchange) {
        try {
            val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            val appId = exchange.requestHeaders.getFirst("AppId")
            val key = appKeys[appId]
            val kind = exchange.requestURI.path.substringAfterLast('/')
            val (status, answer) = when {
                key == null || exchange.requestHeaders.getFirst("Signature") != sign(body, key) ->
                    401 to """{"code":401,"msg":"unknown app or bad signature"}"""
                kind != "config" && kind != "upload" -> 404 to """{"code":404,"msg":"no such path"}"""
                else -> {
                    received.add(Received(kind, appId!!, JsonParser.parseString(body).asJsonObject))
                    200 to if (kind == "config") """{"code":0,"serverTime":${System.currentTimeMillis() / 1000}}""" else """{"code":0}"""
                }
            }
            val bytes = answer.toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.write(bytes)
        } finally {
            exchange.close()
        }
    }

    private fun sign(body: String, key: String): String {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(key.toByteArray(), "HmacSHA256"))
        return mac.doFinal(body.toByteArray()).joinToString("") { "%02x".format(it) }
    }
}
