/*
 * Stand-in for the SDK's backend server (a JDK HTTP server on a free 127.0.0.1 port), for the
 * tests and the example. POST {url}/asdk takes {"method","iv","value"} with value =
 * Base64(gzip(8-byte big-endian unix seconds ++ UTF-8 request JSON)) and answers ApiRsp{retcode,
 * errmsg, data}, data = Base64 of {"iv","value"} with value = Base64(gzip(the method's Rsp JSON)),
 * as the stand-in libasdkcore encodes (no encryption). It works on standin/data.json (apps,
 * products, pay channels, login methods, users, config); "${server}" in that file is this server's
 * url. Its login page ({url}/login) and the stand-in login app record the logins get_open_info gives.
 */
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.util.Base64
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

class StandInServer private constructor() {

    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url = "http://127.0.0.1:${http.address.port}"
    private val apps = Json.parseToJsonElement(
        StandInServer::class.java.getResource("/standin/data.json")!!.readText().replace("\${server}", url)
    ).jsonObject.getValue("apps").jsonObject

    /** Each decoded API request as it came: (method, request JSON). */
    val received = java.util.concurrent.LinkedBlockingQueue<Pair<String, JsonObject>>()

    /** Each report event the SDK posted to {url}/report (the report host init gives), as it came. */
    val reports = java.util.concurrent.LinkedBlockingQueue<JsonObject>()

    /** The SDK's methods: each takes the app's id, its data and the request, and gives the method's Rsp. */
    private val methods: Map<String, (String, JsonObject, JsonObject) -> JsonObject> get() = orderMethods() + loginMethods() + mapOf(
        "init_asdk" to { _, app, _ ->
            ok(
                "encryption" to app.getValue("encryption"),
                "hosts" to obj("biz" to strings("$url/asdk"), "beacon_report" to strings("$url/report")),
                "package_names" to app.getValue("package_names"),
                "login_method" to app.getValue("login_method"),
            )
        },
        "get_config" to { _, app, _ ->
            ok("config" to app.getValue("config"), "timestamp" to JsonPrimitive(System.currentTimeMillis() / 1000))
        },
        "get_pay_list" to { _, app, _ ->
            ok("channels" to JsonArray(app.getValue("pay_channels").jsonArray.filter { c ->
                payChannel.let { it == null || c.jsonObject.getValue("id").jsonPrimitive.content == it.toString() }
            }))
        },
        "get_product" to { _, app, req ->
            val products = app.getValue("products").jsonObject
            val ids = req.getValue("prod_id").jsonArray.map { it.jsonPrimitive.content }.ifEmpty { products.keys }
            val unknown = ids.filter { it !in products }
            if (unknown.isNotEmpty()) fail(1002, "unknown product id: ${unknown.joinToString()}")
            else ok("products" to JsonObject(ids.associateWith { products.getValue(it) }))
        },
    )

    /** A test's or the example's choice: the pay list offers only the channel with this id (null: all). */
    @Volatile
    var payChannel: Long? = null

    /** Orders by id: app, product, user, status (OrderStatus: 1 to pay, 3 failed, 4 paid), verified. */
    class Order(val appId: String, val productId: String, val userId: String, var status: Int = 1, var verified: Boolean = false) {
        var refused = false
    }

    val orders = java.util.concurrent.ConcurrentHashMap<String, Order>()

    /** The jalnotro store's billing backend at {url}/api/ (the jalnotro SDK's base URL is {url}). */
    val jalnotro = JalnotroBackendRoute()

    /** A test's own call: the order's payment went through (nothing else on the server pays). */
    fun markPaid(orderId: String) {
        orders.getValue(orderId).status = 4
    }

    /** A test's own switch: the methods named here answer HTTP 503 (that part of the server is down). */
    val unavailable: MutableSet<String> = java.util.concurrent.ConcurrentHashMap.newKeySet()

    /** A test's own call: the server refuses to verify the order (its payment check failed). */
    fun refuseVerify(orderId: String) {
        orders.getValue(orderId).refused = true
    }

    /** A test's own call: the order's payment failed. */
    fun markFailed(orderId: String) {
        orders.getValue(orderId).status = 3
    }

    private fun orderMethods(): Map<String, (String, JsonObject, JsonObject) -> JsonObject> = mapOf(
        "create_order" to { appId, app, req ->
            val orderId = req.getValue("order_id").jsonPrimitive.content
            val productId = req.getValue("prod_id").jsonPrimitive.content
            val product = app.getValue("products").jsonObject[productId]?.jsonObject
            when {
                product == null -> fail(1002, "unknown product id: $productId")
                orders.containsKey(orderId) -> fail(1003, "order exists: $orderId")
                else -> {
                    orders[orderId] = Order(appId, productId, req.getValue("user_id").jsonPrimitive.content)
                    ok(
                        "order_id" to JsonPrimitive(orderId),
                        "price" to product.getValue("price"),
                        "pay_url" to JsonPrimitive("$url/pay/$orderId"),
                        "prod_id" to JsonPrimitive(productId),
                    )
                }
            }
        },
        // A store channel's purchase carries the store's token; a web order must be paid already.
        "verify" to { appId, _, req ->
            val orderId = req.getValue("order_id").jsonPrimitive.content
            val order = orders[orderId]?.takeIf { it.appId == appId }
            val token = req["in_app_signature"]?.jsonPrimitive?.content.orEmpty()
            when {
                order == null -> fail(1004, "unknown order: $orderId")
                order.status == 3 -> fail(1005, "order failed: $orderId")
                order.refused -> fail(1007, "verify refused: $orderId")
                order.status != 4 && token.isEmpty() -> fail(1006, "order not paid: $orderId")
                else -> {
                    order.status = 4
                    order.verified = true
                    ok()
                }
            }
        },
        "query_order" to { appId, _, req ->
            val info = req.getValue("order_id").jsonArray.map { it.jsonPrimitive.content }.mapNotNull { id ->
                orders[id]?.takeIf { it.appId == appId }?.let {
                    obj(
                        "order_id" to JsonPrimitive(id), "status" to JsonPrimitive(it.status),
                        // 2 verified; 1 paid and waiting for the SDK's verify
                        "verify_status" to JsonPrimitive(if (it.verified) 2 else if (it.status == 4) 1 else 0),
                        "user_id" to JsonPrimitive(it.userId), "prod_id" to JsonPrimitive(it.productId),
                    )
                }
            }
            ok("info" to JsonArray(info))
        },
    )

    /** Logins done on the server's side (its login page, or a login app), by request id: (app id, user). */
    val logins = java.util.concurrent.ConcurrentHashMap<String, Pair<String, JsonObject>>()

    /**
     * Records a login for [requestId] with the app's first user (sign-in itself is not rebuilt), as
     * the sign-in service does once the person signed in; the request must carry the app's
     * signature. False when refused.
     */
    fun recordLogin(appId: String, requestId: String, appSign: String): Boolean {
        val app = apps[appId]?.jsonObject ?: return false
        if (requestId.isEmpty() || appSign != app.getValue("encryption").jsonObject.getValue("apk_sign").jsonPrimitive.content) return false
        logins[requestId] = appId to app.getValue("users").jsonArray.first().jsonObject
        return true
    }

    private fun loginMethods(): Map<String, (String, JsonObject, JsonObject) -> JsonObject> = mapOf(
        // the open info of a login recorded for the request id, with fresh tokens
        "get_open_info" to { appId, _, req ->
            val id = req.getValue("request_id").jsonPrimitive.content
            val user = logins[id]?.takeIf { it.first == appId }?.second
            if (user == null) fail(2001, "no login for request: $id")
            else ok(
                "open_info" to obj(
                    "open_id" to user.getValue("open_id"), "union_id" to user.getValue("union_id"),
                    "access_token" to JsonPrimitive(token()), "refresh_token" to JsonPrimitive(token()), "expires" to JsonPrimitive(7200),
                ),
                "user_info" to JsonObject(user - "union_id"),
            )
        },
    )

    private fun token() = b64(ByteArray(24).also { SecureRandom().nextBytes(it) })

    /** The login page at {url}/login: visited with the SDK's query (app_id, request_id, app_sign), it records the login. */
    private fun loginPage(ex: HttpExchange) {
        val q = ex.requestURI.rawQuery.orEmpty().split('&')
            .associate { it.substringBefore('=') to java.net.URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }
        val user = q["request_id"]?.takeIf { recordLogin(q["app_id"].orEmpty(), it, q["app_sign"].orEmpty()) }?.let { logins.getValue(it).second }
        val text = if (user == null) "Sign-in refused." else "Signed in as ${user.getValue("name").jsonPrimitive.content}. Go back to the game."
        val bytes = "<html><body><p>$text</p></body></html>".toByteArray()
        ex.responseHeaders.add("Content-Type", "text/html; charset=utf-8")
        ex.sendResponseHeaders(200, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    /**
     * The web pay page at {url}/pay/{orderId} (billing: it never pays): it tells the order's state
     * and links back to the game with the app's `<package>.asdkcallback` deep link, which cancels.
     */
    private fun payPage(ex: HttpExchange) {
        val orderId = ex.requestURI.path.substringAfter("/pay/")
        val order = orders[orderId]
        val pkg = order?.let { apps[it.appId]?.jsonObject?.get("package_name")?.jsonPrimitive?.content }
        val state = when (order?.status) { 4 -> "paid"; 3 -> "failed"; else -> "unpaid" }
        val html = if (order == null || pkg == null) "<html><body><p>Unknown order: $orderId</p></body></html>"
            else "<html><head><title>Order $orderId</title></head><body><p>Order $orderId (${order.productId}) is $state.</p>" +
                "<a href=\"$pkg.asdkcallback://common?status=canceled\">Cancel</a></body></html>"
        val bytes = html.toByteArray()
        ex.responseHeaders.add("Content-Type", "text/html; charset=utf-8")
        ex.sendResponseHeaders(if (pkg == null) 404 else 200, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    /** Serves [handler] at [path], beside the SDK API at /asdk. */
    fun route(path: String, handler: HttpHandler) {
        http.createContext(path, handler)
    }

    fun stop() = http.stop(0)

    private fun report(ex: HttpExchange) {
        reports.add(Json.parseToJsonElement(ex.requestBody.readBytes().decodeToString()).jsonObject)
        ex.sendResponseHeaders(204, -1)
        ex.close()
    }

    private fun handle(ex: HttpExchange) {
        val rsp = try {
            require(ex.requestMethod == "POST") { "POST only" }
            val body = Json.parseToJsonElement(ex.requestBody.readBytes().decodeToString()).jsonObject
            val method = body.getValue("method").jsonPrimitive.content
            val payload = GZIPInputStream(Base64.getMimeDecoder().decode(body.getValue("value").jsonPrimitive.content).inputStream()).readBytes()
            require(payload.size >= 8) { "no timestamp" }
            val req = Json.parseToJsonElement(payload.copyOfRange(8, payload.size).decodeToString()).jsonObject
            val call = methods[method] ?: throw IllegalArgumentException("unknown method: $method")
            received.add(method to req)
            if (method in unavailable) return ex.sendResponseHeaders(503, -1).also { ex.close() }
            // the app: the request's own app_id where it has one, else the X-App-Id header
            val appId = req["app_id"]?.jsonPrimitive?.content ?: ex.requestHeaders.getFirst("X-App-Id").orEmpty()
            val inner = apps[appId]?.jsonObject?.let { call(appId, it, req) } ?: fail(1001, "unknown app: $appId")
            val data = obj("iv" to JsonPrimitive(b64(ByteArray(16).also { SecureRandom().nextBytes(it) })),
                "value" to JsonPrimitive(b64(gzip(inner.toString().toByteArray()))))
            apiRsp(0, "", b64(data.toString().toByteArray()))
        } catch (e: Exception) {
            apiRsp(1, "bad request: ${e.message}", "")
        }
        val bytes = rsp.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(200, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun apiRsp(retcode: Int, errmsg: String, data: String) =
        obj("retcode" to JsonPrimitive(retcode), "errmsg" to JsonPrimitive(errmsg), "data" to JsonPrimitive(data))

    private fun ok(vararg fields: Pair<String, JsonElement>) =
        obj("retcode" to JsonPrimitive(0), "errmsg" to JsonPrimitive(""), *fields)

    private fun fail(retcode: Int, errmsg: String) = obj("retcode" to JsonPrimitive(retcode), "errmsg" to JsonPrimitive(errmsg))

    private fun obj(vararg fields: Pair<String, JsonElement>) = JsonObject(mapOf(*fields))

    private fun strings(vararg s: String) = JsonArray(s.map { JsonPrimitive(it) })

    private fun b64(bytes: ByteArray) = Base64.getEncoder().encodeToString(bytes)

    private fun gzip(bytes: ByteArray) = ByteArrayOutputStream().also { o -> GZIPOutputStream(o).use { it.write(bytes) } }.toByteArray()

    companion object {
        const val DEMO_APP_ID = "demo-app"

        /**
         * The demo app's signing certificate: data.json's apk_sign is the SHA-1 of these bytes. Tests
         * and the example install it with ShadowPackageManager (PackageInfo.signatures).
         */
        val DEMO_CERT: ByteArray = "asdk-demo-cert".toByteArray()

        /** The demo app's key at the diagnosis service (its app id is the SDK's app id). */
        const val DEMO_DIAG_KEY = "demo-diag-key"

        /** Starts a server on a free loopback port, with the SDK API at {url}/asdk, the report host at {url}/report, the web pay page at {url}/pay/ and the diagnosis service at {url}/diag/. */
        fun start(): StandInServer = StandInServer().also {
            it.route("/asdk", it::handle)
            it.route("/report", it::report)
            it.route("/pay/", it::payPage)
            it.route("/diag/", DiagRoute(mapOf(DEMO_APP_ID to DEMO_DIAG_KEY)))
            it.route("/login", it::loginPage)
            it.route("/api/", it.jalnotro)
            it.http.start()
        }
    }
}
