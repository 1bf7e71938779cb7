/*
 * Turns a product response into a list, caches it and reports it to the listener.
 */
package app.purchase.retry

import com.renrinex.android.asdk.base.ValueGetListener
import com.renrinex.android.asdk.core.ASDKManager
import com.renrinex.android.asdk.core.net.entity.GetProductRsp
import com.renrinex.android.asdk.core.net.entity.Product

suspend fun ASDKManager.loadProducts(
    rsp: GetProductRsp,
    listener: ValueGetListener<List<Product>>
) {
    // A null map gives an empty list, which is still cached and reported as success.
    val list = rsp.products?.values?.toList().orEmpty()
    productionHolder.cacheProducts(list)
    listener.onSucceed(list)
}
