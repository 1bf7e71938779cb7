/*
 * Runs one get_open_info call as a Runnable and delivers its outcome to a suspended coroutine
 * through the CancellableContinuation given at construction. run serializes the request to JSON
 * and passes it to HttpSender.send. Transport failures resume the continuation straight from the
 * callback, while HTTP responses are re-posted to HandlerHolder.jniHandler and handled there. That
 * handler checks the HTTP status, parses an ApiRsp envelope, checks its retcode, and
 * Base64-decodes its data into a map with iv and value. NetCore turns those into a JSON string,
 * from which a GetOpenInfoRsp is decoded, and the continuation is resumed with the result or with
 * the first failure met.
 */
package app.api.remote

import android.content.Context
import android.util.Base64
import app.asdk.JsonMapUtil
import app.executor.HandlerHolder
import app.net.HttpSender
import app.net.callback.NetCallback
import com.renrinex.android.asdk.base.ASDKNetworkException
import com.renrinex.android.asdk.core.NetCore
import com.renrinex.android.asdk.core.log.LoggerFactory
import com.renrinex.android.asdk.core.net.entity.ApiRsp
import com.renrinex.android.asdk.core.net.entity.GetOpenInfoReq
import com.renrinex.android.asdk.core.net.entity.GetOpenInfoRsp
import kotlinx.coroutines.CancellableContinuation
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import okhttp3.Call
import okhttp3.Response
import java.io.IOException
import java.net.HttpURLConnection
import kotlin.coroutines.resumeWithException

/**
 * The caller that suspended owns the continuation, and this class only resumes it. Each call to
 * run sends a new request that resumes the same continuation, and a continuation can be resumed
 * only once.
 */
class OpenInfoRequest(
    private val request: GetOpenInfoReq,
    private val context: Context,
    private val continuation: CancellableContinuation<GetOpenInfoRsp>,
) : Runnable {
    /**
     * Name of the remote call, passed to HttpSender.send and to every ASDKNetworkException factory
     * so that each error and log line names this call.
     */
    private val method = "get_open_info"

    override fun run() {
        val logger = LoggerFactory.getLogger("sendRequestLog")
        logger.debug("method: ${method}, thread: ${Thread.currentThread()} ")
        // Uses the shared JsonMapUtil.json configuration, so the payload follows whatever encoding
        // rules that instance sets.
        val reqStr = JsonMapUtil.json.encodeToString(request)
        HttpSender.send(context, method, reqStr, object : NetCallback {
            // A failure before any HTTP response arrives here and resumes on the callback's own
            // thread, without going through jniHandler. The isActive check skips the resume if the
            // caller was cancelled meanwhile.
            override fun onFailure(e: IOException) {
                logger.debug("method: ${method}, onFailure: ${e.message}")
                if (continuation.isActive) {
                    continuation.resumeWith(Result.failure(e))
                }
            }

            override fun onResponse(
                call: Call,
                response: Response,
            ) {
                // Parsing and resuming happen on the jniHandler thread, not the network
                // callback's. The Response stays open until the posted Runnable reads or closes
                // it.
                HandlerHolder.jniHandler.post(
                    object : Runnable {
                        override fun run() {
                            // This is checked on the handler thread because the caller may have
                            // been cancelled while the Runnable sat in the queue. In that case the
                            // response is only closed.
                            if (continuation.isActive) {
                                // Only an exact 200 counts as success. For example, a 204 or 500
                                // fails with ASDKNetworkException.fromHttpCode(method, code, message).
                                if (response.code != HttpURLConnection.HTTP_OK) {
                                    logger.debug("method: ${method}, onFailure: ${response.code}, onFailure: ${response.message}")
                                    // Closed before resuming because this path never reads the
                                    // body.
                                    response.close()
                                    continuation.resumeWith(
                                        Result.failure(
                                            ASDKNetworkException.fromHttpCode(
                                                method,
                                                response.code,
                                                response.message,
                                            ),
                                        ),
                                    )
                                } else {
                                    // logResponse is given the response before the body is
                                    // consumed below.
                                    HttpSender.logResponse(response)
                                    // A connection lost while the body is read fails the request too.
                                    val str = runCatching { response.body?.string() }
                                        .getOrElse { return continuation.resumeWithException(it) }
                                    // A 200 response with no body yields null and is still
                                    // reported through fromHttpCode, carrying code 200 and its
                                    // message.
                                    if (str == null) {
                                        logger.debug("method: ${method}, onFailure: string is null")
                                        continuation.resumeWith(
                                            Result.failure(
                                                ASDKNetworkException.fromHttpCode(
                                                    method,
                                                    response.code,
                                                    response.message,
                                                ),
                                            ),
                                        )
                                        // Leaves the posted run, so no later step can resume the
                                        // continuation a second time.
                                        return
                                    }

                                    // Malformed envelope JSON throws, and the return inside
                                    // getOrElse exits the posted run with that exception as the
                                    // caller's failure.
                                    val rsp =
                                        runCatching { JsonMapUtil.json.decodeFromString<ApiRsp>(str) }
                                            .getOrElse {
                                                return continuation.resumeWithException(it)
                                            }
                                    // Only retcode 0 goes on to decode data. For example, retcode
                                    // 1001 with errmsg "x" resumes with
                                    // fromRetcode("get_open_info", 1001, "x").
                                    if (rsp.retcode != 0) {
                                        logger.debug("method: ${method}, onFailure: ${rsp.retcode} msg: ${rsp.errmsg}")
                                        continuation.resumeWith(
                                            Result.failure(
                                                ASDKNetworkException.fromRetcode(
                                                    method,
                                                    rsp.retcode,
                                                    rsp.errmsg,
                                                ),
                                            ),
                                        )
                                    } else {
                                        // rsp.data must be Base64 whose bytes, read in the
                                        // platform default charset, form a JSON object. Invalid
                                        // Base64 or JSON fails the request through
                                        // resumeWithException.
                                        val dataMap =
                                            runCatching {
                                                JsonMapUtil.decodeMap(String(Base64.decode(rsp.data, Base64.DEFAULT)))
                                            }.getOrElse { return continuation.resumeWithException(it) }
                                        // A missing iv or value key does not throw here. Kotlin's
                                        // toString on null gives the text "null", and that text is
                                        // what NetCore receives.
                                        val iv = dataMap["iv"].toString()
                                        val text = dataMap["value"].toString()
                                        // decrypt and unpack the payload, removing BEL characters
                                        val decryptedRsp =
                                            runCatching {
                                                if (method == "init_asdk") {
                                                    NetCore.getInitGZipResponseString(
                                                        text,
                                                        iv,
                                                    ).replace("\u0007", "")
                                                } else {
                                                    // NetCore gets the value text and iv and returns a
                                                    // string. Any exception it throws reaches the caller
                                                    // like the parsing failures do.
                                                    NetCore.getGZipResponseString(text, iv).replace("\u0007", "")
                                                }
                                            }.getOrElse { return continuation.resumeWithException(it) }
                                        val result =
                                            runCatching {
                                                // The cleaned string must match GetOpenInfoRsp's
                                                // serialized shape. A mismatch resumes with the
                                                // decoding exception rather than a partial result.
                                                JsonMapUtil.json.decodeFromString<GetOpenInfoRsp>(decryptedRsp)
                                            }.getOrElse {
                                                return continuation.resumeWithException(it)
                                            }
                                        // Reached only after every step above succeeded, and this
                                        // is the only success resume for the request.
                                        continuation.resumeWith(Result.success(result))
                                    }
                                }
                            } else {
                                // The caller is gone, so the response is closed to release its
                                // connection without reading the body.
                                response.close()
                            }
                        }
                    },
                )
            }
        })
    }
}
