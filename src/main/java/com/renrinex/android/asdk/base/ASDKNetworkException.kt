/*
 * Reports a failed SDK network call, either at HTTP level or through a server retcode, and is
 * built by the two companion factories. The message and toString render all five fields. Only
 * method and retcode can be read from outside.
 */
package com.renrinex.android.asdk.base

class ASDKNetworkException(
    val method: String,
    val retcode: Int,
    private val errmsg: String,
    private val httpCode: Int,
    private val httpMessage: String,
    cause: Throwable?
) : ASDKException("NetworkError: method='$method', retcode=$retcode, errmsg='$errmsg'," +
        " httpCode=$httpCode, httpMessage='$httpMessage'", cause) {

    override fun toString(): String
            = "ASDKNetworkException(method='$method', retcode=$retcode, errmsg='$errmsg', httpCode=$httpCode, httpMessage='$httpMessage')"

    companion object {

        /**
         * HTTP-level failure, so retcode is -1 and errmsg is empty.
         */
        fun fromHttpCode(method: String, httpCode: Int, httpMessage: String): ASDKNetworkException
                = ASDKNetworkException(method, -1, "", httpCode, httpMessage, null)

        /**
         * Server-reported failure on an HTTP 200 response, with an empty HTTP message.
         */
        fun fromRetcode(method: String, retcode: Int, errmsg: String): ASDKNetworkException
                = ASDKNetworkException(method, retcode, errmsg, 200, "", null)
    }
}
