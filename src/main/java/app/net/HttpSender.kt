/*
 * Posts every SDK API call through one OkHttp client. send picks a host from HostRegistry and
 * encodes the body with RequestEncoder. It then adds the User-Agent, app, user and signature
 * headers and enqueues the call. The failure or the response goes to the NetCallback on OkHttp's
 * thread. The per-API methods wrap their request and continuation in a request object and call its
 * run() directly on the calling thread.
 */
package app.net

import android.content.Context
import android.util.Base64
import app.api.remote.GetConfigRequestRunnable
import app.api.remote.InitRequestRunnable
import app.api.remote.OpenInfoRequest
import app.api.remote.PayListRequest
import app.api.remote.ProductRequestTask
import app.api.remote.QueryOrderRequestTask
import app.api.remote.VerifyRequestTask
import app.asdk.RequestEncoder
import app.asdk.SdkInfo
import app.net.callback.NetCallback
import com.renrinex.android.asdk.core.ASDKManager
import com.renrinex.android.asdk.core.NetCore
import com.renrinex.android.asdk.core.log.LoggerFactory
import com.renrinex.android.asdk.core.net.entity.GetConfigReq
import com.renrinex.android.asdk.core.net.entity.GetConfigRsp
import com.renrinex.android.asdk.core.net.entity.GetOpenInfoReq
import com.renrinex.android.asdk.core.net.entity.GetOpenInfoRsp
import com.renrinex.android.asdk.core.net.entity.GetPayListReq
import com.renrinex.android.asdk.core.net.entity.GetPayListRsp
import com.renrinex.android.asdk.core.net.entity.GetProductReq
import com.renrinex.android.asdk.core.net.entity.GetProductRsp
import com.renrinex.android.asdk.core.net.entity.QueryOrderReq
import com.renrinex.android.asdk.core.net.entity.QueryOrderRsp
import com.renrinex.android.asdk.core.net.entity.SDKInitReq
import com.renrinex.android.asdk.core.net.entity.SDKInitRsp
import com.renrinex.android.asdk.core.net.entity.VerifyReq
import com.renrinex.android.asdk.core.net.entity.VerifyRsp
import host.HostRegistry
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CancellableContinuation
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * Sends the SDK's API calls: the body is encoded by RequestEncoder and posted to the init host
 * (init_asdk) or the first business host; the answer goes to the NetCallback.
 */
object HttpSender {
    private val logger = LoggerFactory.getLogger("sendRequestLog")
    /**
     * A single client shared by all calls. Connecting gives up after 10 seconds and each read
     * after 15 seconds.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()
    private val JSON = "application/json; charset=utf-8".toMediaType()

    fun send(context: Context, method: String, body: String, callback: NetCallback) {
        // init_asdk always goes to the first main host. Other methods use the first business host,
        // or the first main host when no business host is listed. Only that one host is tried.
        val host = (if (method == "init_asdk") HostRegistry.mainHosts else HostRegistry.bizHosts.ifEmpty { HostRegistry.mainHosts })
            .firstOrNull()
        if (host == null) {
            // With no host at all, the callback fails at once on the caller's thread and no
            // request is made.
            callback.onFailure(IOException("no host for $method"))
            return
        }
        // Any Throwable from encoding, errors included, reaches the callback wrapped in an
        // IOException, so onFailure sees a single exception type.
        val payload = try {
            RequestEncoder.buildRequest(body, method).toString()
        } catch (e: Throwable) {
            callback.onFailure(IOException("encode $method failed", e))
            return
        }
        // Headers are computed from the encoded payload, and the body is sent as UTF-8, so the
        // signature covers exactly the bytes sent.
        val request = getBuilder(host)
            .apply { getHeaders(payload).forEach { (k, v) -> header(k, v) } }
            .post(payload.toRequestBody(JSON))
            .build()
        logger.debug("method: $method, host: $host, package: ${context.packageName}")
        // enqueue returns at once. A non-200 answer also reaches onResponse, because only
        // transport failures go to onFailure.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) = callback.onFailure(e)

            override fun onResponse(call: Call, response: Response) = callback.onResponse(call, response)
        })
    }

    /**
     * The User-Agent falls back to SdkInfo.baseUserAgent while SdkInfo.userAgent is null.
     */
    fun getBuilder(url: String): Request.Builder =
        Request.Builder().url(url).header("User-Agent", SdkInfo.userAgent ?: SdkInfo.baseUserAgent)

    /** The app, the user and, once init gave the key, the body's signature. */
    fun getHeaders(body: String): Map<String, String> {
        val headers = mutableMapOf("X-App-Id" to ASDKManager.appId, "X-User-Id" to ASDKManager.getUserid())
        // An empty sign key, or a null result from NetCore.sign, leaves out X-Sign. NO_WRAP keeps
        // the Base64 value on one line, as a header value needs.
        if (ASDKManager.signKey.isNotEmpty()) {
            NetCore.sign(body.toByteArray(Charsets.UTF_8), ASDKManager.signKey)?.let {
                headers["X-Sign"] = Base64.encodeToString(it, Base64.NO_WRAP)
            }
        }
        return headers
    }

    /** Called on each 200 answer before its body is read. */
    fun logResponse(response: Response) {
        logger.debug("response ${response.code} from ${response.request.url}")
    }

    /**
     * Each API method calls run() on its new request object directly instead of posting it to an
     * executor.
     */
    fun initSdk(context: Context, req: SDKInitReq, cont: CancellableContinuation<SDKInitRsp>) =
        InitRequestRunnable(req, context, cont).run()

    fun getPayList(context: Context, req: GetPayListReq, cont: CancellableContinuation<GetPayListRsp>) =
        PayListRequest(req, context, cont).run()

    fun getProduct(context: Context, req: GetProductReq, cont: CancellableContinuation<GetProductRsp>) =
        ProductRequestTask(req, context, cont).run()

    fun getConfig(context: Context, req: GetConfigReq, cont: CancellableContinuation<GetConfigRsp>) =
        GetConfigRequestRunnable(req, context, cont).run()

    fun queryOrder(context: Context, req: QueryOrderReq, cont: CancellableContinuation<QueryOrderRsp>) =
        QueryOrderRequestTask(req, context, cont).run()

    fun verify(context: Context, req: VerifyReq, cont: CancellableContinuation<VerifyRsp>) =
        VerifyRequestTask(req, context, cont).run()

    fun getOpenInfo(context: Context, req: GetOpenInfoReq, cont: CancellableContinuation<GetOpenInfoRsp>) =
        OpenInfoRequest(req, context, cont).run()
}
