/*
 * Collects the options for one upload and turns them into an UploadTask through toUploadTask,
 * which TDDiag.upload calls. Setters mutate this instance and return it for chaining. Extra files
 * and extra paths share the single extraPathList slot, and only one of them may be set, once.
 * Unset values keep their defaults: timestamps 0, sizeLimit Long.MAX_VALUE, flags false and lists
 * null.
 */
package com.tencent.tddiag

import com.tencent.tddiag.protocol.ExtQueryInfo
import com.tencent.tddiag.protocol.UploadListener
import com.tencent.tddiag.upload.UploadTask
import java.io.File

class UploadParam(private val label: String) {
    private var startTimestamp = 0L
    private var endTimestamp = 0L
    private var extraPathList: List<String>? = null
    private var summary: String? = null
    private var extraInfo: String? = null
    private var listener: UploadListener? = null
    private var disableAsyncRetry = false
    private var saveSync = false
    private var sizeLimit = Long.MAX_VALUE
    private var includeCache = false
    private var queryInfoList: MutableList<ExtQueryInfo>? = null

    fun appendExtQueryInfo(queryKey: String, source: String): UploadParam {
        (queryInfoList ?: ArrayList<ExtQueryInfo>().also {
            queryInfoList = it
        }).add(ExtQueryInfo(queryKey, source))
        return this
    }

    internal fun isSaveSync() = saveSync

    /**
     * 设置需要上传的文件，此接口不能和setExtraPaths共存，会抛出IllegalStateException异常
     *
     * @param fileList 需要上传的文件列表
     */
    fun setExtraFiles(fileList: List<File>): UploadParam {
        // Any earlier setExtraFiles or setExtraPaths, even with an empty list, makes extraPathList
        // non-null and triggers this throw.
        if (extraPathList != null) {
            throw IllegalStateException("setExtraPaths or setExtraFiles already called")
        }
        // Files are stored as absolute path strings, so both setters leave the same shape for the
        // task.
        extraPathList = ArrayList<String>(fileList.size).also {
            fileList.forEach { file ->
                it.add(file.absolutePath)
            }
        }
        return this
    }

    /**
     * 设置描述信息
     */
    fun setExtraInfo(summary: String?, extraInfo: String?): UploadParam {
        this.summary = summary
        this.extraInfo = extraInfo
        return this
    }

    /**
     * 设置需要上传的文件路径，此接口不能和setExtraFiles共存，会抛出IllegalStateException异常
     *
     * @param pathList 需要上传的文件路径列表
     */
    fun setExtraPaths(pathList: List<String>): UploadParam {
        if (extraPathList != null) {
            throw IllegalStateException("setExtraPaths or setExtraFiles already called")
        }
        // The caller's list is stored by reference, and toUploadTask passes that same reference
        // on.
        extraPathList = pathList
        return this
    }

    fun setIncludeCache(includeCache: Boolean = true): UploadParam {
        this.includeCache = includeCache
        return this
    }

    /**
     * Retry behaviour is set independently of the listener, so a null listener with true is
     * allowed.
     */
    fun setListener(listener: UploadListener?, disableAsyncRetry: Boolean): UploadParam {
        this.listener = listener
        this.disableAsyncRetry = disableAsyncRetry
        return this
    }

    fun setSaveSync(saveSync: Boolean = true): UploadParam {
        this.saveSync = saveSync
        return this
    }

    /**
     * 设置日志大小上限
     */
    fun setSizeLimit(sizeLimit: Long): UploadParam {
        this.sizeLimit = sizeLimit
        return this
    }

    /**
     * 设置诊断日志时间区间
     *
     * @param startTimestamp 起始时间戳
     * @param endTimestamp 结束时间戳
     */
    fun setTimestamp(startTimestamp: Long, endTimestamp: Long): UploadParam {
        this.startTimestamp = startTimestamp
        this.endTimestamp = endTimestamp
        return this
    }

    internal fun toUploadTask() = UploadTask().also {
        // The type code is fixed for every upload built from this class.
        it.uploadType = 3
        it.label = label
        it.startTimestamp = startTimestamp
        it.endTimestamp = endTimestamp
        it.extraPathList = extraPathList
        it.summary = summary
        it.extraInfo = extraInfo
        it.setListener(listener)
        it.setDisableAsyncRetry(disableAsyncRetry)
        it.sizeLimit = sizeLimit
        it.includeCache = includeCache
        // Null unless appendExtQueryInfo was called. The mutable list is shared with the task, not
        // copied.
        it.queryInfoList = queryInfoList
    }
}
