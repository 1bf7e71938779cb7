/*
 * Runs one get_product call as a Runnable and hands its outcome to a suspended coroutine through
 * the given continuation. run serializes the request to JSON and passes it to HttpSender.send with
 * a callback. Transport failures resume the continuation directly. Responses are posted to
 * HandlerHolder.jniHandler and checked in stages: HTTP status, body, the outer ApiRsp retcode, a
 * Base64 map holding iv and value, NetCore decoding, and finally GetProductRsp. A stage that fails
 * resumes the continuation with its exception and returns at once, so later stages only run on
 * input that passed the earlier ones.
 */
package app.api.remote

import android.content.Context
import android.util.Base64
import app.asdk.JsonMapUtil
import app.executor.HandlerHolder
import app.net.callback.NetCallback
import com.renrinex.android.asdk.base.ASDKNetworkException
import com.renrinex.android.asdk.core.NetCore
import com.renrinex.android.asdk.core.log.LoggerFactory
import com.renrinex.android.asdk.core.net.entity.ApiRsp
import com.renrinex.android.asdk.core.net.entity.GetProductReq
import com.renrinex.android.asdk.core.net.entity.GetProductRsp
import kotlinx.coroutines.CancellableContinuation
import app.net.HttpSender
import java.io.IOException
import java.net.HttpURLConnection
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import okhttp3.Call
import okhttp3.Response

class ProductRequestTask(private val request: GetProductReq, private val context: Context, private val continuation: CancellableContinuation<GetProductRsp>) : Runnable {
    
    override fun run() {
        var logger = LoggerFactory.getLogger("sendRequestLog")
        logger.debug("method: get_product, thread: ${Thread.currentThread()} ")

        val json = JsonMapUtil.json
        val jsonStr = json.encodeToString(GetProductReq.serializer(), request)

        //request
        HttpSender.send(context, "get_product", jsonStr, object : NetCallback {
            override fun onFailure(exception: IOException) {
                logger.debug("method: get_product, onFailure: ${exception.message}")
                // A cancelled or already finished coroutine gets no exception here; the failure is
                // only logged.
                if(!continuation.isActive) {
                    return
                }
                continuation.resumeWithException(exception)
            }

            override fun onResponse(call: Call, response: Response) {
                // Posting moves the status check, body reading and all decoding off the network
                // callback and onto jniHandler's thread.
                HandlerHolder.jniHandler.post {
                    // 检查协程是否已取消
                    if (!continuation.isActive) {
                        // The response is still closed when nobody is waiting, so its connection
                        // is released.
                        response.close()
                        return@post
                    }
                    // Any status other than 200 fails the call, including other 2xx codes; for
                    // example, a 404 becomes fromHttpCode("get_product", 404, message).
                    if (response.code != HttpURLConnection.HTTP_OK) {
                        logger.debug("method: ${"get_product"}, onFailure: ${response.code}, onFailure: ${response.message}")
                        response.close()
                        continuation.resumeWithException(ASDKNetworkException.fromHttpCode("get_product", response.code, response.message))
                        return@post
                    }
                    HttpSender.logResponse(response)
                    // A connection lost while the body is read fails the request too.
                    val responseBody = try {
                        // string() reads the whole body and closes it; a missing body gives null,
                        // which is handled just below.
                        response.body?.string()
                    } catch (e: IOException) {
                        continuation.resumeWithException(e)
                        return@post
                    }
                    // 检查 responseBody
                    if (responseBody == null) {
                        logger.debug("method: ${"get_product"}, onFailure: string is null")
                        continuation.resumeWithException(ASDKNetworkException.fromHttpCode("get_product", response.code, response.message))
                        return@post
                    }
                    val rsp = try {
                        json.decodeFromString(ApiRsp.serializer(), responseBody)
                    } catch (e: Throwable) {
                        continuation.resumeWithException(e)
                        return@post
                    }
                    // A zero retcode means success; any other value, say 1001, becomes fromRetcode
                    // with that code and errmsg, and data is not read.
                    if(rsp.retcode != 0) {
                        logger.debug("method: ${"get_product"}, onFailure: ${rsp.retcode} msg: ${rsp.errmsg}")
                        continuation.resumeWithException(ASDKNetworkException.fromRetcode("get_product", rsp.retcode, rsp.errmsg))
                        return@post
                    }
                    val jsonMap = try {
                        // data is Base64 text of a JSON map: it is decoded to bytes, read as
                        // UTF-8, then parsed into the map that holds iv and value.
                        JsonMapUtil.decodeMap(Base64.decode(rsp.data, Base64.DEFAULT).toString(Charsets.UTF_8))
                    } catch (e: Throwable) {
                        continuation.resumeWithException(e)
                        return@post
                    }
                    // A missing key yields the text "null" here, because toString on null gives
                    // that, and it is passed to NetCore unchanged.
                    val ivB64Encoded = jsonMap["iv"].toString()
                    val valueB64Encoded = jsonMap["value"].toString()
                    //解密必要参数
                    val getResponseString = try {
                        if ("get_product" == "init_asdk") {
                            NetCore.getInitGZipResponseString(valueB64Encoded, ivB64Encoded).replace("\u0007", "")
                        } else {
                            NetCore.getGZipResponseString(valueB64Encoded, ivB64Encoded).replace("\u0007", "")
                        }
                    } catch (e: Throwable) {
                        continuation.resumeWithException(e)
                        return@post
                    }

                    val rspObj = try {
                        // The stripped text must be JSON for GetProductRsp; a parse error resumes
                        // with that error rather than a partial result.
                        json.decodeFromString(GetProductRsp.serializer(), getResponseString)
                    } catch (e: Throwable) {
                        continuation.resumeWithException(e)
                        return@post
                    }
                    continuation.resume(rspObj)
                }
            }
        });
    }
}
