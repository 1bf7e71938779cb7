/*
 * Declares seven suspending remote operations, each taking one request entity and returning its
 * paired response entity, except initSdk, which takes no argument. Callers must invoke them from a
 * coroutine or another suspend function, and nothing here fixes an implementation or an order
 * between calls.
 */
package app.api.remote

import com.renrinex.android.asdk.core.net.entity.CreateOrderReq
import com.renrinex.android.asdk.core.net.entity.CreateOrderRsp
import com.renrinex.android.asdk.core.net.entity.GetOpenInfoReq
import com.renrinex.android.asdk.core.net.entity.GetOpenInfoRsp
import com.renrinex.android.asdk.core.net.entity.GetPayListReq
import com.renrinex.android.asdk.core.net.entity.GetPayListRsp
import com.renrinex.android.asdk.core.net.entity.GetProductReq
import com.renrinex.android.asdk.core.net.entity.GetProductRsp
import com.renrinex.android.asdk.core.net.entity.QueryOrderReq
import com.renrinex.android.asdk.core.net.entity.QueryOrderRsp
import com.renrinex.android.asdk.core.net.entity.SDKInitRsp
import com.renrinex.android.asdk.core.net.entity.VerifyReq
import com.renrinex.android.asdk.core.net.entity.VerifyRsp

/**
 * Every method is suspend, so an implementation can wait on I/O without blocking the calling
 * thread.
 */
interface SdkApi {
    suspend fun getPayList(req: GetPayListReq): GetPayListRsp

    suspend fun getProduct(req: GetProductReq): GetProductRsp

    suspend fun createOrder(req: CreateOrderReq): CreateOrderRsp

    suspend fun getOpenInfo(req: GetOpenInfoReq): GetOpenInfoRsp

    suspend fun queryOrder(req: QueryOrderReq): QueryOrderRsp

    suspend fun verify(req: VerifyReq): VerifyRsp

    /**
     * Takes no request entity, so any input it needs must come from the implementation itself.
     */
    suspend fun initSdk(): SDKInitRsp
}
