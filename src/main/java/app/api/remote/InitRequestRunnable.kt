/*
 * Runs one init_asdk call as a Runnable and delivers either an SDKInitRsp or the first error to
 * the waiting coroutine. run sends the JSON-encoded request through HttpSender. The callback
 * resumes at once on an IOException, or posts response handling to the handler from
 * HandlerHolder.getJniHandler. That posted block checks the status and then reads the body. It
 * unwraps the ApiRsp envelope and checks its retcode, and it Base64-decodes the map of iv and
 * value. NetCore turns iv and value into text, which is finally parsed as SDKInitRsp. Every
 * failing stage resumes with its own exception and returns, so the continuation is resumed at most
 * once per path.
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
import com.renrinex.android.asdk.core.net.entity.SDKInitReq
import com.renrinex.android.asdk.core.net.entity.SDKInitRsp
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
 * The continuation is what the caller suspends on, and this class only ever resumes it.
 */
class InitRequestRunnable(
        private val request: SDKInitReq,
        private val context: Context,
        private val continuation: CancellableContinuation<SDKInitRsp>,
) : Runnable {

    override fun run() {
        val logMethod = "init_asdk"
        val logger = LoggerFactory.getLogger("sendRequestLog")
        logger.debug("method: $logMethod, thread: ${Thread.currentThread()} ")
        // The request is serialized with the shared JsonMapUtil.json configuration before it is
        // sent.
        val body = JsonMapUtil.json.encodeToString(request)
        HttpSender.send(
            context,
            logMethod,
            body,
            object : NetCallback {
                // Unlike responses, failures are not posted to the handler and are handled on the
                // callback's own thread.
                override fun onFailure(e: IOException) {
                    logger.debug("method: $logMethod, onFailure: ${e.message}")

                    // If the continuation is already cancelled or finished, nothing is resumed,
                    // since a second resume would throw IllegalStateException.
                    if (!continuation.isActive) {
                        return
                    }
                    continuation.resumeWithException(e)
                }

                override fun onResponse(call: Call, response: Response) {
                    // Posting keeps status checks, decoding and NetCore calls together on the
                    // handler's thread.
                    HandlerHolder.getJniHandler().post {
                        // When the caller was cancelled while the block was queued, closing the
                        // response frees its connection.
                        if (!continuation.isActive) {
                            response.close()
                            return@post
                        }
                        // Any status other than 200 fails. For example, a 500 becomes a
                        // fromHttpCode error with the server's message.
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
                        // A null body is reported as an HTTP error carrying the 200 status and
                        // message that just passed.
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
                        // Malformed envelope JSON or any other Throwable from decoding ends the
                        // request here.
                        val rsp = try {
                            JsonMapUtil.json.decodeFromString<ApiRsp>(str)
                        } catch (e: Throwable) {
                            continuation.resumeWithException(e)
                            return@post
                        }
                        // A nonzero retcode such as 3 is reported with errmsg through fromRetcode
                        // before data is touched.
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
                            // Invalid Base64 or undecodable map text throws, and the catch
                            // forwards it.
                            JsonMapUtil.decodeMap(String(Base64.decode(rsp.data, Base64.DEFAULT), Charsets.UTF_8))
                        } catch (e: Throwable) {
                            continuation.resumeWithException(e)
                            return@post
                        }
                        // An absent key yields null, and toString makes that the text "null", so
                        // it does not fail at this step.
                        val iv = decodeRsp["iv"].toString()
                        val value = decodeRsp["value"].toString()

                        // After conversion, each U+0007 character is stripped so that the parse
                        // below does not see it.
                        val responseString = try {
                            // Here logMethod is always init_asdk, so getInitGZipResponseString is
                            // the branch taken.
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
                            JsonMapUtil.json.decodeFromString<SDKInitRsp>(responseString)
                        } catch (e: Throwable) {
                            continuation.resumeWithException(e)
                            return@post
                        }
                        // This is the only success resume, and it is reached after every check has
                        // passed.
                        continuation.resumeWith(
                            Result.success(
                                data
                            )
                        )
                    }
                }
            }
        )
    }
}
