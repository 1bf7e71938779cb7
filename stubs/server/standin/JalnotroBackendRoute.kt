/*
 * Stand-in for the jalnotro store's billing backend: not the real service. It answers the SDK's
 * Retrofit endpoints (ru/jalnotro/sdk/network: NetworkBillingApi, AnalyticsNetworkApi) and the
 * public order endpoint that purchase/verify/PurchaseVerifier reads. Orders are kept in memory;
 * there are none until a test adds one (or the store app stand-in's pay screen, when a test set it
 * paid). A billing request whose bearer token is missing or in expiredTokens gets 401.
 */
package standin

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class JalnotroBackendRoute : HttpHandler {

    class Product(val guid: String, val id: String, val name: String, val price: String)

    class Order(
        val id: String,
        val token: String,
        val purchaseToken: String,
        val product: Product,
        val accountId: String?,
        val profileId: String?,
    ) {
        @Volatile
        var confirmed = false
    }

    /** The catalogue of in-app products (custom id = the id a game's product maps to). */
    val products = CopyOnWriteArrayList(listOf(Product("guid-p1", "p1", "Coins", "99"), Product("guid-p2", "p2", "Gems", "199")))
    val orders = CopyOnWriteArrayList<Order>()
    val expiredTokens: MutableSet<String> = ConcurrentHashMap.newKeySet()
    /** "METHOD path" of every request, and the bodies of the analytics events. */
    val requests = CopyOnWriteArrayList<String>()
    val events = CopyOnWriteArrayList<String>()

    /** Places a paid, not yet acknowledged order for the product with this custom id or guid. */
    fun addPurchase(productId: String, accountId: String?, profileId: String?): Order {
        val product = products.first { it.id == productId || it.guid == productId }
        val order = Order("order-${orders.size + 1}", UUID.randomUUID().toString(), UUID.randomUUID().toString(), product, accountId, profileId)
        orders += order
        return order
    }

    override fun handle(exchange: HttpExchange) {
        val method = exchange.requestMethod
        val path = exchange.requestURI.path
        val query = exchange.requestURI.query.orEmpty()
        val body = exchange.requestBody.readBytes().decodeToString()
        requests += "$method $path"
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val orderPatch = Regex("/api/sdk/v1/orders/([^/]+)/in_apps/([^/]+)").matchEntire(path)
        val (code, answer) = when {
            path == "/api/sdk/v1/analytics/events" -> { events += body; 200 to null }
            path.startsWith("/api/public/v1/orders/") -> orders
                .find { it.id == path.substringAfterLast('/') && "token=${it.token}" in query }
                ?.let { 200 to mapOf("purchased_in_app" to mapOf("is_confirmed" to it.confirmed)) } ?: (404 to null)
            token == null || token in expiredTokens -> 401 to mapOf("detail" to "token expired")
            method == "GET" && Regex("/api/sdk/v2/applications/[^/]+/in_apps").matches(path) ->
                200 to page(products.map { mapOf("id" to it.guid, "custom_id" to it.id, "name" to it.name, "price" to it.price, "description" to it.name, "is_active" to true) })
            method == "GET" && Regex("/api/sdk/v2/applications/[^/]+/subscriptions").matches(path) -> 200 to page(emptyList())
            method == "GET" && path == "/api/sdk/v1/orders/in_apps" ->
                200 to orders.filter { it.confirmed == "is_confirmed=true" in query }.map(::purchase)
            method == "GET" && path.startsWith("/api/sdk/v1/orders/subscriptions") -> 200 to emptyList<Any>()
            method == "PATCH" && orderPatch != null -> confirm { it.id == orderPatch.groupValues[1] && it.product.guid == orderPatch.groupValues[2] }
            method == "PATCH" && path.startsWith("/api/v1/orders_in_apps/") -> confirm { it.purchaseToken == path.substringAfterLast('/') }
            else -> 404 to null
        }
        val bytes = answer?.let { Gson().toJson(it).toByteArray() } ?: ByteArray(0)
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun confirm(match: (Order) -> Boolean): Pair<Int, Any?> {
        val order = orders.find(match) ?: return 404 to null
        order.confirmed = true
        return 200 to null
    }

    private fun page(results: List<Any>) = mapOf("results" to results, "previous_cursor" to null, "next_cursor" to null)

    private fun purchase(order: Order) = mapOf(
        "id" to order.purchaseToken,
        "in_app" to mapOf("id" to order.product.guid, "custom_id" to order.product.id, "name" to order.product.name),
        "order" to mapOf("id" to order.id, "token" to order.token, "is_test" to false),
        "custom_parameters" to mapOf("account_id" to order.accountId, "profile_id" to order.profileId),
        "confirmed_at" to "2024-01-01T00:00:00".takeIf { order.confirmed },
    )
}
