/*
 * Runs the query_order remote call and turns its reply into a QueryOrderRsp for a suspended
 * coroutine. The request object is serialized to JSON and handed to HttpSender. The reply is then
 * processed in order: HTTP status check, body read, ApiRsp envelope with retcode, a Base64 payload
 * holding iv and value, native decrypt and gunzip through NetCore, and the final typed decode.
 * Each failing step resumes the continuation with an exception and stops, so it is resumed at most
 * once.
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
import com.renrinex.android.asdk.core.net.entity.QueryOrderReq
import com.renrinex.android.asdk.core.net.entity.QueryOrderRsp
import kotlinx.coroutines.CancellableContinuation
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import app.net.HttpSender
import java.io.IOException
import java.net.HttpURLConnection
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import okhttp3.Call
import okhttp3.Response

/**
 * Runnable that carries one request and the continuation waiting for its result; run starts the
 * network call and returns without waiting for it.
 */
internal class QueryOrderRequestTask(
    private val req: QueryOrderReq,
    private val context: Context,
    private val continuation: CancellableContinuation<QueryOrderRsp>
) : Runnable {

    override fun run() {
        val logger = LoggerFactory.getLogger("sendRequestLog")
        logger.debug(
            "method: query_order, thread: ${Thread.currentThread()} "
        )
        // The "query_order" method name is passed to HttpSender separately from the JSON body,
        // which is the serialized QueryOrderReq.
        HttpSender.send(context, "query_order", JsonMapUtil.json.encodeToString(req),
            object : NetCallback {
                override fun onFailure(e: IOException) {
                    logger.debug(
                        "method: query_order, onFailure: ${e.message}"
                    )
                    // Resuming a continuation that was already cancelled or resumed is skipped, so
                    // a transport failure after cancellation is dropped.
                    if (continuation.isActive) {
                        continuation.resumeWithException(e)
                    }
                }

                override fun onResponse(call: Call, response: Response) {
                    val method = "query_order"
                    // All reply handling is posted to the JNI handler, so the decrypt and decode
                    // steps run on that handler's thread, not on the network callback thread.
                    HandlerHolder.getJniHandler().post {

                        // If the caller has stopped waiting, the response is closed and nothing
                        // further is read or decoded.
                        if (!continuation.isActive) {
                            response.close()
                            return@post
                        }

                        // HTTP error
                        if (response.code != HttpURLConnection.HTTP_OK) {
                            logger.debug(
                                "method: $method, onFailure: ${response.code}, onFailure: ${response.message}"
                            )
                            // The body is not read on this path, so the response is closed here
                            // before failing with the HTTP code and message.
                            response.close()
                            continuation.resumeWithException(
                                ASDKNetworkException.fromHttpCode(
                                    method,
                                    response.code,
                                    response.message
                                )
                            )
                            return@post
                        }

                        // The response is logged before its body is consumed by the read below.
                        HttpSender.logResponse(response)

                        // missing body
                        // A connection lost while the body is read fails the request too.
                        val bodyStr = try {
                            // OkHttp's string() reads the whole body and closes it. A missing body
                            // gives null, and a read error resumes with that IOException.
                            response.body?.string()
                        } catch (e: IOException) {
                            continuation.resumeWithException(e)
                            return@post
                        }
                        // A 200 reply without a body is reported through the same HTTP-code
                        // exception used for non-200 replies.
                        if (bodyStr == null) {
                            logger.debug("method: $method, onFailure: string is null")
                            continuation.resumeWithException(
                                ASDKNetworkException.fromHttpCode(
                                    method,
                                    response.code,
                                    response.message
                                )
                            )
                            return@post
                        }

                        // JSON parse -> ApiRsp
                        val rsp = try {
                            // The outer envelope is decoded first; any parse error, not only
                            // IOException, fails the call.
                            JsonMapUtil.json.decodeFromString<ApiRsp>(bodyStr)
                        } catch (e: Throwable) {
                            continuation.resumeWithException(e)
                            return@post
                        }

                        // API error
                        if (rsp.retcode != 0) {
                            // A retcode of 0 means success; any other value becomes an
                            // ASDKNetworkException carrying retcode and errmsg.
                            logger.debug(
                                "method: $method, onFailure: ${rsp.retcode} msg: ${rsp.errmsg}"
                            )
                            continuation.resumeWithException(
                                ASDKNetworkException.fromRetcode(
                                    method,
                                    rsp.retcode,
                                    rsp.errmsg
                                )
                            )
                            return@post
                        }

                        // base64 -> Map(iv/value)
                        // data is Base64 text of a JSON object whose "iv" and "value" strings feed
                        // the decrypt step.
                        val map: Map<String, String> = try {
                            // rsp.data is Base64-decoded with the DEFAULT flags, turned into UTF-8
                            // text, and parsed into a string map.
                            JsonMapUtil.decodeMap(Base64.decode(rsp.data, Base64.DEFAULT).decodeToString())
                        } catch (e: Throwable) {
                            continuation.resumeWithException(e)
                            return@post
                        }

                        // A missing key gives null, and toString turns that into the text "null",
                        // which is then passed on to decrypt.
                        val iv = map["iv"].toString()
                        val value = map["value"].toString()

                        // decrypt/gunzip
                        val rspJson = try {
                            // method is fixed to "query_order" here, so the getGZipResponseString
                            // branch is the one taken. Every U+0007 character is removed from the
                            // result before the JSON decode.
                            if (method == "init_asdk") {
                                NetCore.getInitGZipResponseString(value, iv)
                            } else {
                                NetCore.getGZipResponseString(value, iv)
                            }.replace("\u0007", "")
                        } catch (e: Throwable) {
                            continuation.resumeWithException(e)
                            return@post
                        }

                        // final: QueryOrderRsp
                        val typed = try {
                            // The decrypted JSON is decoded into QueryOrderRsp; a mismatch with
                            // that type fails the call.
                            JsonMapUtil.json.decodeFromString<QueryOrderRsp>(rspJson)
                        } catch (e: Throwable) {
                            continuation.resumeWithException(e)
                            return@post
                        }

                        // Only a reply that passes every step reaches this resume.
                        continuation.resume(typed)
                    }
                }
            })
    }
}
