/*
 * Keeps the host lists in process-wide copy-on-write lists, so code can walk them on one thread
 * while another thread clears and refills them.
 */
package host

import com.renrinex.android.asdk.core.log.LoggerFactory
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The SDK's server hosts: the init host (from the game's manifest), then the business and report
 * hosts that init_asdk answers.
 */
object HostRegistry {
    val logger = LoggerFactory.getLogger("HostRegistryLog")
    val mainHosts = CopyOnWriteArrayList<String>()
    val bizHosts = CopyOnWriteArrayList<String>()
    val reportHosts = CopyOnWriteArrayList<String>()
}
