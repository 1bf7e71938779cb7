/*
 * Serves product details by code from an in-memory map first. Otherwise it suspends the caller
 * while a request runs on the JNI handler thread, then caches every returned product by id.
 * productCache is productsById typed read-only.
 */
package app.asdk

import app.api.remote.ProductRequestTask
import app.executor.HandlerHolder
import Logs.Logger2 as LoggerX
import com.renrinex.android.asdk.core.ASDKManager
import com.renrinex.android.asdk.core.log.LoggerFactory
import com.renrinex.android.asdk.core.net.entity.GetProductReq
import com.renrinex.android.asdk.core.net.entity.GetProductRsp
import com.renrinex.android.asdk.core.net.entity.Product
import kotlinx.coroutines.suspendCancellableCoroutine

class ProductHolder {

    val logger: LoggerX = LoggerFactory.getLogger("ProductionHolderLog")
    val productsById = LinkedHashMap<String, Product>()
    val productCache: Map<String, Product> = productsById

    suspend fun fetchProduct(productFpcode: String, sandBoxEnvironment: Long): Product? {

        val cachedProduct = productCache[productFpcode]
        if (cachedProduct != null) {
            logger.info("get product: $productFpcode by cache, show select dialog.")
            return cachedProduct
        }
        val application = ASDKManager.app
        val request = GetProductReq(listOf(productFpcode), sandBoxEnvironment)
        // The coroutine resumes only when the continuation handed to ProductRequestTask is
        // completed; cancelling the caller also ends the wait.
        val result =
            suspendCancellableCoroutine<GetProductRsp> { continuation ->
                HandlerHolder.jniHandler.post(
                    ProductRequestTask(request, application, continuation)
                )
            }
        val products: List<Product> = result.products?.values?.toList() ?: emptyList()
        logger.info(
            "get product: $productFpcode by fetch, result: ${products.map { it.id }}"
        )
        cacheProducts(products)
        // Lookup uses the requested code against keys taken from product.id, so a response without
        // a matching id returns null.
        return productCache[productFpcode]
    }

    fun cacheProducts(products: List<Product>) {
        for ((index, product) in products.withIndex()) {
            logger.debug("add: $index, ${product.id}")
            // A repeated id overwrites the earlier entry but keeps its original insertion
            // position.
            productsById[product.id] = product
        }
    }
}
