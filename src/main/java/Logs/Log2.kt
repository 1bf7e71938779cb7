/*
 * Routes the SDK's static logging calls to LoggerFactory. log(msg) uses the shared ASDK logger.
 * The tagged calls fetch a logger named by the tag on every call. v skips the loggers and goes
 * straight to LoggerFactory.dispatch at verbose level.
 */
package Logs

import android.util.Log
import com.renrinex.android.asdk.core.log.LoggerFactory

/**
 * The SDK's tag logger (some callers import it as SdkLog or Log); the tagged calls log under a
 * logger named by the tag.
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

    // Tag + message, like android.util.Log (the web pay activities import Log2 as Log).
    @JvmStatic
    fun v(tag: String, msg: String) = LoggerFactory.dispatch(Log.VERBOSE, tag, msg)

    @JvmStatic
    fun e(tag: String, msg: String) = error(tag, msg)
}
