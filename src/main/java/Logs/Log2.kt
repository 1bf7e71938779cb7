package Logs

import android.util.Log
import com.renrinex.android.asdk.core.log.LoggerFactory

/**
 * The SDK's tag logger (callers also import it as app.log.SdkLog).
 */
object Log2 {
    @JvmField
    val logger: Logger2 = LoggerFactory.getLogger("ASDK")

    @JvmStatic
    fun log(msg: String) = logger.info(msg)

    // Tag + message, like android.util.Log (the web pay activities import these as logging.Log).
    @JvmStatic
    fun v(tag: String, msg: String) = LoggerFactory.dispatch(Log.VERBOSE, tag, msg)

    @JvmStatic
    fun info(tag: String, msg: String) = LoggerFactory.dispatch(Log.INFO, tag, msg)

    @JvmStatic
    fun error(tag: String, msg: String) = LoggerFactory.dispatch(Log.ERROR, tag, msg)

    @JvmStatic
    fun e(tag: String, msg: String) = error(tag, msg)
}
