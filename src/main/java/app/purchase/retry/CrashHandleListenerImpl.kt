/*
 * Implements crash-handling callbacks that only log each call. The extra message carries the
 * qimei36 value from QimeiManager and the extra data is empty. Both Boolean callbacks return false
 * whatever crash details arrive.
 */
package app.purchase.retry

import app.report.QimeiManager
import com.tencent.feedback.eup.CrashHandleListener

class CrashHandleListenerImpl : CrashHandleListener {
    override fun onCrashSaving(
        isNativeCrash: Boolean,
        crashType: String?,
        exceptionName: String?,
        exceptionMsg: String?,
        exceptionStack: String?,
        siCode: Int,
        crashTime: Long,
        userId: String?,
        deviceId: String?,
        crashUuid: String?,
        processName: String?
    ): Boolean {
        LoggerHolder.logger.info("onCrashSaving")
        return false
    }

    override fun getCrashExtraMessage(
        isNativeCrash: Boolean,
        crashType: String?,
        crashAddress: String?,
        crashStack: String?,
        siCode: Int,
        crashTime: Long
    ): String {
        LoggerHolder.logger.info("getCrashExtraMessage")
        // Builds the text from the prefix "qimei:" plus qimei36. If that property is null,
        // Kotlin's string template writes the word null.
        return "qimei:${QimeiManager.getInstance().qimei36}"
    }

    override fun getCrashExtraData(
        isNativeCrash: Boolean,
        crashType: String?,
        crashAddress: String?,
        crashStack: String?,
        siCode: Int,
        crashTime: Long
    ): ByteArray {
        LoggerHolder.logger.info("getCrashExtraData")
        // Returns an empty array rather than null, because the declared return type is a
        // non-nullable ByteArray.
        return byteArrayOf()
    }

    override fun onCrashHandleStart(isNativeCrash: Boolean) {
        LoggerHolder.logger.info("onCrashHandleStart")
    }

    override fun onCrashHandleEnd(isNativeCrash: Boolean): Boolean {
        LoggerHolder.logger.info("onCrashHandleEnd")
        return false
    }
}
