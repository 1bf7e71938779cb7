/*
 * Adapts the SDK logging to a diagnostics logger interface. Diagnose messages go to the shared
 * LoggerHolder logger. Flushing and color level do nothing.
 */
package app.purchase.retry

import com.tencent.tddiag.protocol.LoggerAdapter
import com.renrinex.android.asdk.core.log.LoggerFactory
import java.io.File

class DiagnoseLogAdapter : LoggerAdapter {
    override fun getLogFiles(startTime: Long, endTime: Long): MutableList<File> {
        val files: MutableList<File> = ArrayList()
        val logDir = File(LoggerFactory.SAVE_FILE_PATH)
        // Every directory entry is returned whatever startTime and endTime are. listFiles gives
        // null when the path is not a readable directory, leaving the list empty.
        val logFiles = logDir.listFiles()
        logFiles?.forEach { files.add(it) }
        return files
    }

    override fun flushLog() {

    }

    override fun printDiagnoseLog(type: String?, content: String?, t: Throwable?) {
        val logger = LoggerHolder.logger
        logger.debug(type, content)
        if (t != null) {
            logger.error(content, t)
        }
    }

    override fun setColorLevel(level: Int) {
    }
}
