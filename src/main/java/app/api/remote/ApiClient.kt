/*
 * Turns each request into a suspending call: the coroutine suspends, a Runnable is posted to the
 * handler from HandlerHolder.getJniHandler(), and HttpSender later completes the continuation.
 * Most methods pass the continuation straight to a matching HttpSender method. createOrder instead
 * serialises the request itself, sends it through HttpSender.send with a NetCallback, and unwraps
 * the reply in stages on that same handler: HTTP status, body, ApiRsp envelope, retcode, Base64
 * iv/value map, NetCore conversion, and finally CreateOrderRsp. loadConfig wraps getConfig for
 * callers that take a ConfigListener instead of suspending.
 */
package app.api.remote

import android.content.Context
import android.util.Base64
import app.activity.window.ContinuationUtil
import app.asdk.JsonMapUtil
import app.config.ConfigListener
import app.executor.HandlerHolder
import app.net.HttpSender
import app.net.callback.NetCallback
import com.renrinex.android.asdk.base.ASDKNetworkException
import com.renrinex.android.asdk.core.ASDKManager
import com.renrinex.android.asdk.core.NetCore
import com.renrinex.android.asdk.core.log.LoggerFactory
import com.renrinex.android.asdk.core.net.entity.ApiRsp
import com.renrinex.android.asdk.core.net.entity.CreateOrderReq
import com.renrinex.android.asdk.core.net.entity.CreateOrderRsp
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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import okhttp3.Call
import okhttp3.Response
import java.io.IOException
import java.net.HttpURLConnection
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * The stored context is passed to every HttpSender call, so the client needs no other state of its
 * own.
 */
class ApiClient(private val context: Context) : SdkApi {

    /**
     * Takes no caller input. The request carries only ASDKManager.appId, and the result exists
     * only once HttpSender resumes cont.
     */
    override suspend fun initSdk(): SDKInitRsp {
        val req = SDKInitReq(ASDKManager.appId)
        return suspendCancellableCoroutine { cont ->
            HandlerHolder.getJniHandler().post(Runnable {
                HttpSender.initSdk(context, req, cont)
            })
        }
    }

    /**
     * Same pattern as initSdk: the suspension ends only when HttpSender.getPayList resumes or
     * fails the continuation it is given.
     */
    override suspend fun getPayList(req: GetPayListReq): GetPayListRsp =
        suspendCancellableCoroutine { cont ->
            HandlerHolder.getJniHandler().post(Runnable {
                HttpSender.getPayList(context, req, cont)
            })
        }


    /**
     * Unlike the other calls, this one drives the whole exchange here. Each failing stage hands
     * its error to the continuation and returns early from the posted Runnable, so the
     * continuation is completed at most once per response.
     */
    override suspend fun createOrder(req: CreateOrderReq): CreateOrderRsp {
        val method = "create_order"

        return suspendCancellableCoroutine { cont ->
            HandlerHolder.getJniHandler().post(Runnable {

                // The log line records the current thread, which shows whether the work really
                // runs on the handler's thread.
                val logger = LoggerFactory.getLogger("sendRequestLog")
                logger.debug("method: $method, thread: ${Thread.currentThread()} ")

                // 1) 明文 JSON
                val plainJson = JsonMapUtil.json.encodeToString(req)

                // 2) 委托给 HttpSender 发送
                HttpSender.send(
                    context,
                    method,
                    plainJson,
                    object : NetCallback {

                        // This callback is not reposted to the handler, so it runs on whatever
                        // thread HttpSender calls it from. The isActive check skips resuming a
                        // continuation that was cancelled or already completed.
                        override fun onFailure(e: IOException) {
                            logger.debug("method: ${method}, onFailure: ${e.message}")
                            if (cont.isActive) cont.resumeWithException(e)
                        }

                        // Body reading, decoding and the NetCore calls are moved onto the handler
                        // thread, which is the same one that posted the request.
                        override fun onResponse(call: Call, response: Response) {
                            HandlerHolder.getJniHandler().post(Runnable {

                                // If the caller cancelled while the request was in flight, the
                                // response is closed so its connection is released, and nothing is
                                // resumed.
                                if (!cont.isActive) {
                                    response.close()
                                    return@Runnable
                                }

                                // Any status other than 200 fails the call from the HTTP code and
                                // message alone. For example, a 500 ends here and the body is
                                // never read.
                                if (response.code != HttpURLConnection.HTTP_OK) {
                                    logger.debug("method: ${method}, onFailure: ${response.code}, onFailure: ${response.message}")
                                    response.close()
                                    cont.resumeWithException(
                                        ASDKNetworkException.fromHttpCode(
                                            method,
                                            response.code,
                                            response.message
                                        )
                                    )
                                    return@Runnable
                                }

                                HttpSender.logResponse(response)

                                // A connection lost while the body is read fails the request too.
                                val rspStr = try {
                                    response.body?.string()
                                } catch (e: IOException) {
                                    ContinuationUtil.resumeWithError(cont, e)
                                    return@Runnable
                                }
                                // A missing body is reported with fromHttpCode even though the
                                // status was 200, so callers see an HTTP-style error rather than a
                                // parse error.
                                if (rspStr == null) {
                                    logger.debug("method: ${method}, onFailure: string is null")
                                    cont.resumeWithException(
                                        ASDKNetworkException.fromHttpCode(
                                            method,
                                            response.code,
                                            response.message
                                        )
                                    )
                                    return@Runnable
                                }

                                // -------- 公共响应解析：ApiRsp<Base64 密文> ----------
                                val apiRsp = try {
                                    // The outer reply is the ApiRsp envelope. Its data field holds
                                    // the Base64 payload, and retcode and errmsg describe the
                                    // server's verdict.
                                    JsonMapUtil.json.decodeFromString(ApiRsp.serializer(), rspStr)
                                } catch (e: Throwable) {
                                    ContinuationUtil.resumeWithError(cont, e)
                                    return@Runnable
                                }

                                // A non-zero retcode, such as 1001, is turned into an exception
                                // with fromRetcode, and the data payload is not decoded.
                                if (apiRsp.retcode != 0) {
                                    logger.debug("method: ${method}, onFailure: ${apiRsp.retcode} msg: ${apiRsp.errmsg}")
                                    cont.resumeWithException(
                                        ASDKNetworkException.fromRetcode(
                                            method,
                                            apiRsp.retcode,
                                            apiRsp.errmsg
                                        )
                                    )
                                    return@Runnable
                                }

                                // -------- Base64 解码 → iv/value 映射 ----------
                                // The decoded bytes are read as UTF-8 JSON holding the "iv" and
                                // "value" entries.
                                val ivValueMap = try {
                                    JsonMapUtil.decodeMap(String(Base64.decode(apiRsp.data, Base64.DEFAULT), Charsets.UTF_8))
                                } catch (e: Throwable) {
                                    ContinuationUtil.resumeWithError(cont, e)
                                    return@Runnable
                                }
                                // Map lookup returns null for a missing key, and null.toString()
                                // gives the text "null". A payload without iv or value therefore
                                // reaches NetCore as that literal text rather than failing here.
                                val iv = ivValueMap["iv"].toString()
                                val value = ivValueMap["value"].toString()

                                // NetCore turns the value and iv pair into the response JSON text.
                                // Every U+0007 character is then stripped before JSON parsing.
                                val rspString = try {
                                    if (method == "init_asdk") {
                                        NetCore.getInitGZipResponseString(value, iv)
                                    } else {
                                        NetCore.getGZipResponseString(
                                            value,
                                            iv,
                                        )
                                    }.replace("\u0007", "")
                                } catch (e: Throwable) {
                                    ContinuationUtil.resumeWithError(cont, e)
                                    return@Runnable
                                }

                                val result = try {
                                    // Decoding into CreateOrderRsp is the last step that can fail.
                                    // Only a fully decoded result reaches cont.resume.
                                    JsonMapUtil.json.decodeFromString<CreateOrderRsp>(rspString)
                                } catch (e: Throwable) {
                                    ContinuationUtil.resumeWithError(cont, e)
                                    return@Runnable
                                }

                                // 成功返回
                                cont.resume(result)
                            })
                        }
                    }
                )
            })
        }
    }

    /**
     * Like getPayList, this delegates completion of the continuation to HttpSender.queryOrder.
     */
    override suspend fun queryOrder(req: QueryOrderReq): QueryOrderRsp =
        suspendCancellableCoroutine { cont ->
            HandlerHolder.getJniHandler().post(Runnable {
                HttpSender.queryOrder(context, req, cont)
            })
        }

    /**
     * This method is public but not part of SdkApi; loadConfig relies on it.
     */
    suspend fun getConfig(req: GetConfigReq): GetConfigRsp =
        suspendCancellableCoroutine { cont ->
            HandlerHolder.getJniHandler().post(Runnable {
                HttpSender.getConfig(context, req, cont)
            })
        }

    /**
     * Each call starts a new CoroutineScope on Dispatchers.IO that no one keeps or cancels, so the
     * listener is invoked from that coroutine rather than the caller's thread.
     */
    fun loadConfig(req: GetConfigReq, listener: ConfigListener) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val rsp = getConfig(req)
                // Success needs both a zero retcode and a non-empty config. For example, retcode 0
                // with an empty or null config still reports false with emptyMap().
                if (rsp.retcode == 0 && !rsp.config.isNullOrEmpty()) {
                    listener.onConfigLoaded(true, rsp.config)
                } else {
                    listener.onConfigLoaded(false, emptyMap())
                }
            } catch (t: Throwable) {
                // Every Throwable, including network and decode errors, is reported through the
                // listener as failure instead of propagating.
                listener.onConfigLoaded(false, emptyMap())
            }
        }
    }

    /**
     * Delegates to HttpSender.verify, which is responsible for resuming or failing cont.
     */
    override suspend fun verify(req: VerifyReq): VerifyRsp =
        suspendCancellableCoroutine { cont ->
            HandlerHolder.getJniHandler().post(Runnable {
                HttpSender.verify(context, req, cont)
            })
        }

    /**
     * Delegates to HttpSender.getProduct, using the same post-then-suspend pattern.
     */
    override suspend fun getProduct(req: GetProductReq): GetProductRsp =
        suspendCancellableCoroutine { cont ->
            HandlerHolder.getJniHandler().post(Runnable {
                HttpSender.getProduct(context, req, cont)
            })
        }

    /**
     * Delegates to HttpSender.getOpenInfo. The call suspends until that method completes the
     * continuation.
     */
    override suspend fun getOpenInfo(req: GetOpenInfoReq): GetOpenInfoRsp =
        suspendCancellableCoroutine { cont ->
            HandlerHolder.getJniHandler().post(Runnable {
                HttpSender.getOpenInfo(context, req, cont)
            })
        }
}
