/*
 * Implements upload callbacks that only log the request key at start and end. The result code,
 * byte counts, success flag, error text and timing passed to onUploadEnd are ignored.
 */
package app.purchase.retry

import com.tencent.feedback.upload.UploadHandleListener

class UploadHandleListenerImpl : UploadHandleListener {
    override fun onUploadStart(requestKey: Int) {
        LoggerHolder.logger.info("onUploadStart, requestKey = $requestKey")
    }

    override fun onUploadEnd(
        requestKey: Int,
        resultCode: Int,
        sendLength: Long,
        totalLength: Long,
        isSuccess: Boolean,
        errorMsg: String?,
        extraInfo: String?,
        costTime: Long
    ) {
        LoggerHolder.logger.info("onUploadEnd, requestKey = $requestKey")
    }
}
