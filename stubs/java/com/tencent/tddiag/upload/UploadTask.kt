/*
 * Stand-in for the diagnosis service's upload task (not part of this project): what one upload
 * sends, as UploadParam fills it.
 */
package com.tencent.tddiag.upload

import com.tencent.tddiag.protocol.ExtQueryInfo
import com.tencent.tddiag.protocol.UploadListener

class UploadTask {
    var uploadType = 0
    var label = ""
    var startTimestamp = 0L
    var endTimestamp = 0L
    var extraPathList: List<String>? = null
    var summary: String? = null
    var extraInfo: String? = null
    var sizeLimit = Long.MAX_VALUE
    var includeCache = false
    var queryInfoList: MutableList<ExtQueryInfo>? = null
    var uploadListener: UploadListener? = null
        private set
    var asyncRetryDisabled = false
        private set

    fun setListener(listener: UploadListener?) {
        uploadListener = listener
    }

    fun setDisableAsyncRetry(disable: Boolean) {
        asyncRetryDisabled = disable
    }
}
