/*
 * Stand-in for the diagnosis service's own core (not part of this project). It keeps the init
 * config and, on a worker thread, sends signed JSON requests (RequestUtil) to the environment that
 * the config names: "diag/config" to pull the config (it answers the server time) and "diag/upload"
 * with the log files of the logger adapter and the task's extra files, Base64 in the JSON body.
 */
package com.tencent.tddiag.proguard

import android.content.Context
import android.os.SystemClock
import android.util.Base64
import com.google.gson.JsonObject
import com.tencent.tddiag.TDDiagConfig
import com.tencent.tddiag.upload.UploadTask
import com.tencent.tddiag.util.RequestUtil
import java.io.File
import java.util.concurrent.Executors

class DiagCore private constructor() {

    private var config: TDDiagConfig? = null
    private var host = false
    private var userId = ""
    private var lastConfigTime: Long? = null
    /** Failed uploads that may retry; they go again after the next config pull (worker thread only). */
    private val pending = ArrayList<UploadTask>()
    private val worker = Executors.newSingleThreadExecutor { Thread(it, "TDDiag").apply { isDaemon = true } }

    fun assertInitialized() {
        checkNotNull(config) { "TDDiag is not initialized" }
    }

    fun initialize(context: Context, config: TDDiagConfig, host: Boolean) {
        this.config = config
        this.host = host
        RequestUtil.setEnvironment(config.environment)
    }

    fun updateUserId(id: String) {
        userId = id
    }

    /** A push tells that the server has something new: the config is pulled at once. */
    fun handlePush(data: String) {
        log("push $data", null)
        requestConfig(true)
    }

    /**
     * Only the host process pulls, and without force not more than once in CONFIG_INTERVAL_MS.
     * Answers whether a pull was started.
     */
    fun requestConfig(force: Boolean): Boolean {
        val now = SystemClock.elapsedRealtime()
        val last = lastConfigTime
        if (!host || (!force && last != null && now - last < CONFIG_INTERVAL_MS)) {
            return false
        }
        lastConfigTime = now
        worker.execute {
            val rsp = post("diag/config", emptyMap()) ?: return@execute
            RequestUtil.setServerTime(rsp.get("serverTime").asLong)
            val retry = ArrayList(pending)
            pending.clear()
            retry.forEach(::upload)
        }
        return true
    }

    /** With saveSync the caller waits until the upload has ended. */
    @Throws(InterruptedException::class)
    fun submitUpload(task: UploadTask, saveSync: Boolean) {
        val future = worker.submit { upload(task) }
        if (saveSync) {
            future.get()
        }
    }

    private fun upload(task: UploadTask) {
        val logger = config!!.loggerAdapter
        if (task.includeCache) {
            logger.flushLog()
        }
        val logFiles = if (task.endTimestamp != 0L) logger.getLogFiles(task.startTimestamp, task.endTimestamp) else emptyList()
        var total = 0L
        val files = (logFiles + task.extraPathList.orEmpty().map(::File)).filter { it.isFile }
            .takeWhile { total += it.length(); total <= task.sizeLimit }
            .map { mapOf("name" to it.name, "content" to Base64.encodeToString(it.readBytes(), Base64.NO_WRAP)) }
        val rsp = post("diag/upload", mapOf("label" to task.label, "uploadType" to task.uploadType,
            "startTime" to task.startTimestamp, "endTime" to task.endTimestamp, "summary" to task.summary,
            "extraInfo" to task.extraInfo, "queryInfo" to task.queryInfoList, "files" to files))
        if (rsp == null && !task.asyncRetryDisabled) {
            pending.add(task)
        }
        task.uploadListener?.onResult(rsp != null, if (rsp == null) "upload failed" else null)
    }

    /** The answer when its code is 0, else null (logged). */
    private fun post(path: String, fields: Map<String, Any?>): JsonObject? {
        val config = config!!
        return try {
            with(RequestUtil) {
                val body = (fields + mapOf("appId" to config.appId, "appVersion" to config.appVersion, "userId" to userId,
                    "sequence" to generateSequence(), "time" to getServerTime())).toJson()
                val rsp = postRequest(path, generateSignature(config.appId, config.appKey, body), body, RETRY_COUNT)
                    .fromJson(JsonObject::class.java)
                if (rsp.get("code")?.asInt == 0) rsp else null.also { log("$path answered $rsp", null) }
            }
        } catch (e: Exception) {
            log("$path failed", e)
            null
        }
    }

    fun log(content: String, t: Throwable?) {
        config?.loggerAdapter?.printDiagnoseLog(TAG, content, t)
    }

    companion object {
        private const val TAG = "TDDiag"
        private const val RETRY_COUNT = 3
        private const val CONFIG_INTERVAL_MS = 10 * 60 * 1000L
        val instance = DiagCore()
    }
}
