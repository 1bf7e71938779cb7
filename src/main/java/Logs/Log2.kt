package Logs

import android.util.Log
import com.renrinex.android.asdk.core.log.LoggerFactory

/**
 * The SDK's tag logger (callers also import it as app.log.SdkLog, app.log.Logger, ReportLog,
 * LogUtils, logging.Logger and logs.Log2); the tagged calls log under a logger named by the tag.
 */
object Log2 {
    @JvmField
    val logger: Logger2 = LoggerFactory.getLogger("ASDK")

    @JvmStatic
    fun log(msg: String) = logger.info(msg)

    @JvmStatic
    fun log(tag: String, msg: String) = info(tag, msg)

    @JvmStatic
    fun info(tag: String, msg: String) = LoggerFactory.getLogger(tag).info(msg)

    @JvmStatic
    fun error(tag: String, msg: String) = LoggerFactory.getLogger(tag).error(msg)

    // Tag + message, like android.util.Log (the web pay activities import these as logging.Log).
    @JvmStatic
    fun v(tag: String, msg: String) = LoggerFactory.dispatch(Log.VERBOSE, tag, msg)

    @JvmStatic
    fun e(tag: String, msg: String) = error(tag, msg)
}
