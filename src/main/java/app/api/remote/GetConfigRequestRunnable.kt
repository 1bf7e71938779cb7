/*
 * Runs one get_config call and hands its outcome to a suspended coroutine through the given
 * continuation. run encodes the request as JSON and passes it to HttpSender with a callback. A
 * transport failure resumes the continuation straight away. A response is posted to the handler
 * from HandlerHolder.getJniHandler and goes through a fixed chain: HTTP status, body text, ApiRsp
 * envelope and retcode, the Base64 map of iv and value, NetCore conversion, then the GetConfigRsp
 * parse. The first stage that fails resumes with its exception, and each path returns right after
 * its single resume.
 */
package app.api.remote

import android.content.Context
import android.util.Base64
import app.asdk.JsonMapUtil
import app.net.callback.NetCallback
import com.renrinex.android.asdk.base.ASDKNetworkException
import com.renrinex.android.asdk.core.NetCore
import com.renrinex.android.asdk.core.log.LoggerFactory
import com.renrinex.android.asdk.core.net.entity.ApiRsp
import com.renrinex.android.asdk.core.net.entity.GetConfigReq
import com.renrinex.android.asdk.core.net.entity.GetConfigRsp
import app.executor.HandlerHolder
import app.net.HttpSender
import kotlinx.coroutines.CancellableContinuation
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import okhttp3.Call
import okhttp3.Response
import java.io.IOException
import java.net.HttpURLConnection
import kotlin.coroutines.resumeWithException

/**
 * Each instance carries one request and one continuation, so running it again could only ever
 * resume that same continuation.
 */
class GetConfigRequestRunnable(
        private val request: GetConfigReq,
        private val context: Context,
        private val continuation: CancellableContinuation<GetConfigRsp>,
) : Runnable {

    override fun run() {
        val logMethod = "get_config"
        val logger = LoggerFactory.getLogger("sendRequestLog")
        logger.debug("method: $logMethod, thread: ${Thread.currentThread()} ")
        // The shared JsonMapUtil.json settings decide how the request fields are written into the
        // body.
        val body = JsonMapUtil.json.encodeToString(request)
        HttpSender.send(
            context,
            logMethod,
            body,
            object : NetCallback {
                // Transport failures are handled on the thread that calls back, while responses
                // are moved onto the handler first.
                override fun onFailure(e: IOException) {
                    logger.debug("method: $logMethod, onFailure: ${e.message}")
                    // A cancelled or already completed continuation is left alone, because
                    // resuming one a second time throws IllegalStateException.
                    if (!continuation.isActive) {
                        return
                    }
                    continuation.resumeWithException(e)
                }
                override fun onResponse(call: Call, response: Response) {
                    // All response work, including the NetCore calls, runs as one posted block on
                    // that handler.
                    HandlerHolder.getJniHandler().post {
                        // If the caller was cancelled while the block waited, the response is
                        // closed to release its connection and nothing is resumed.
                        if (!continuation.isActive) {
                            response.close()
                            return@post
                        }
                        // Only 200 passes. For example, a 204 is reported through fromHttpCode and
                        // its body is never read.
                        if (response.code != HttpURLConnection.HTTP_OK) {
                            logger.debug("method: $logMethod, onFailure: ${response.code}, onFailure: ${response.message}")
                            response.close()
                            continuation.resumeWithException(
                                ASDKNetworkException.fromHttpCode(
                                    logMethod,
                                    response.code,
                                    response.message
                                )
                            )
                            return@post
                        }
                        HttpSender.logResponse(response)
                        // A connection lost while the body is read fails the request too.
                        val str = try {
                            response.body?.string()
                        } catch (e: IOException) {
                            continuation.resumeWithException(e)
                            return@post
                        }
                        // A missing body is reported with the HTTP status and message, which at
                        // this point are always 200 and its text.
                        if (str == null) {
                            logger.debug("method: $logMethod, onFailure: string is null")
                            continuation.resumeWithException(
                                ASDKNetworkException.fromHttpCode(
                                    logMethod,
                                    response.code,
                                    response.message
                                )
                            )
                            return@post
                        }
                        // Any parse error, not only a serialization one, is forwarded to the
                        // caller.
                        val rsp = try {
                            JsonMapUtil.json.decodeFromString<ApiRsp>(str)
                        } catch (e: Throwable) {
                            continuation.resumeWithException(e)
                            return@post
                        }
                        // Zero is the only success code. For example, a retcode of 5 fails here
                        // with errmsg, and data is ignored.
                        if (rsp.retcode != 0) {
                            logger.debug("method: $logMethod, onFailure: ${rsp.retcode} msg: ${rsp.errmsg}")
                            continuation.resumeWithException(
                                ASDKNetworkException.fromRetcode(
                                    logMethod,
                                    rsp.retcode,
                                    rsp.errmsg
                                )
                            )
                            return@post
                        }
                        // the data field is Base64-encoded JSON holding "iv" and "value"
                        val decodeRsp = try {
                            // Malformed Base64 throws IllegalArgumentException, which the catch
                            // forwards, and the decoded bytes are read as UTF-8.
                            JsonMapUtil.decodeMap(String(Base64.decode(rsp.data, Base64.DEFAULT), Charsets.UTF_8))
                        } catch (e: Throwable) {
                            continuation.resumeWithException(e)
                            return@post
                        }
                        // A missing key gives null, and toString turns that into the text "null",
                        // which is passed on to NetCore instead of failing here.
                        val iv = decodeRsp["iv"].toString()
                        val value = decodeRsp["value"].toString()
                        // Every U+0007 character is removed from the NetCore result before it is
                        // parsed.
                        val responseString = try {
                            // logMethod is fixed to get_config in this class, so this test is
                            // false and getGZipResponseString is the one called.
                            if (logMethod == "init_asdk") {
                                NetCore.getInitGZipResponseString(value, iv)
                            } else {
                                NetCore.getGZipResponseString(value, iv)
                            }.replace("\u0007", "")
                        } catch (e: Throwable) {
                            continuation.resumeWithException(e)
                            return@post
                        }
                        val data = try {
                            JsonMapUtil.json.decodeFromString<GetConfigRsp>(responseString)
                        } catch (e: Throwable) {
                            continuation.resumeWithException(e)
                            return@post
                        }
                        // This resume is reached only after every stage above has succeeded.
                        continuation.resumeWith(
                            Result.success(
                                data
                            )
                        )
                    }
                }
            })
    }
}
