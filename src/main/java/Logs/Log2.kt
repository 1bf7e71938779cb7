package Logs

import com.renrinex.android.asdk.core.log.LoggerFactory

/**
 * The SDK's tag logger (callers also import it as app.log.SdkLog).
 */
object Log2 {
    @JvmField
    val logger: Logger2 = LoggerFactory.getLogger("ASDK")

    @JvmStatic
    fun log(msg: String) = logger.info(msg)
}
