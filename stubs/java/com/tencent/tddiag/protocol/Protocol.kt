/*
 * Stand-ins for the diagnosis service's protocol types (not part of this project): the logger
 * adapter that gives the log files, the device-info adapter, an upload's query info and its result
 * listener.
 */
package com.tencent.tddiag.protocol

import java.io.File

interface LoggerAdapter {
    fun getLogFiles(startTime: Long, endTime: Long): MutableList<File>
    fun flushLog()
    fun printDiagnoseLog(type: String?, content: String?, t: Throwable?)
    fun setColorLevel(level: Int)
}

interface DeviceInfoAdapter

class ExtQueryInfo(val queryKey: String, val source: String)

fun interface UploadListener {
    /** Called once an upload has ended; message says why it failed. */
    fun onResult(success: Boolean, message: String?)
}
