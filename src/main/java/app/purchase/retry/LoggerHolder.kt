/*
 * Holds one shared logger, created once when the object is first used.
 */
package app.purchase.retry

import Logs.Logger2 as SdkLogger
import com.renrinex.android.asdk.core.log.LoggerFactory

object LoggerHolder {
    val logger: SdkLogger = LoggerFactory.getLogger("BuglyManager")
}
