/*
 * Deprecated chaining wrapper around a single UploadParam. Each setter forwards to the matching
 * UploadParam setter and returns this, and run() hands the param to TDDiag.upload. Rules enforced
 * by UploadParam still apply, such as the exception when both extra files and extra paths are set.
 */
package com.tencent.tddiag

import com.tencent.tddiag.protocol.UploadListener
import java.io.File

@Deprecated("Use TDDiag.upload(UploadParam) instead")
class UploadHelper(label: String) {
    private val param = UploadParam(label)

    @Deprecated("Use UploadParam.setExtraFiles(fileList) instead")
    fun setExtraFiles(fileList: List<File>): UploadHelper {
        param.setExtraFiles(fileList)
        return this
    }

    @Deprecated("Use UploadParam.setExtraInfo(summary, extraInfo) instead")
    fun setExtraInfo(summary: String?, extraInfo: String?): UploadHelper {
        param.setExtraInfo(summary, extraInfo)
        return this
    }

    @Deprecated("Use UploadParam.setExtraPaths(pathList) instead")
    fun setExtraPaths(pathList: List<String>): UploadHelper {
        param.setExtraPaths(pathList)
        return this
    }

    @Deprecated("Use UploadParam.setListener(listener, true) instead")
    fun setListener(listener: UploadListener): UploadHelper {
        // Passing a listener here always disables async retry; there is no way to keep it enabled
        // through this wrapper.
        param.setListener(listener, true)
        return this
    }

    @Deprecated("Use UploadParam.setSaveSync(true) instead")
    fun setSaveSync(): UploadHelper {
        // This can only turn sync saving on; it has no way to turn it off.
        param.setSaveSync(true)
        return this
    }

    @Deprecated("Use UploadParam.setSizeLimit(sizeLimit) instead")
    fun setSizeLimit(sizeLimit: Long): UploadHelper {
        param.setSizeLimit(sizeLimit)
        return this
    }

    @Deprecated("Use UploadParam.setTimestamp(startTimestamp, endTimestamp) instead")
    fun setTimestamp(startTimestamp: Long, endTimestamp: Long): UploadHelper {
        param.setTimestamp(startTimestamp, endTimestamp)
        return this
    }

    @Deprecated("Use TDDiag.upload(param) instead")
    @Throws(InterruptedException::class)
    fun run() {
        // Rethrows or swallows errors under TDDiag.upload's debuggable policy.
        TDDiag.upload(param)
    }
}
