/*
 * Sends each recorded event to every analytics system in the list, after logging it and looking up
 * the selected user and device info in a background coroutine. initialize only forwards to each
 * system's own initialize and does not gate record.
 */
package ru.jalnotro.sdk.analytics

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import ru.jalnotro.sdk.authorization.AuthorizationManager
import ru.jalnotro.sdk.log.LogsManager

internal class AnalyticsManagerImpl(
    private val deviceInfoManager: DeviceInfoManager,
    private val authorizationManager: AuthorizationManager,
    private val analyticsSystems: List<AnalyticsSystem>,
    private val logsManager: LogsManager,
    private val loggingCoroutineExceptionHandler: CoroutineExceptionHandler
) : AnalyticsManager {


    override fun initialize() {
        analyticsSystems.forEach { it.initialize() }
    }

    override fun record(event: RawAnalyticsEvent) {
        logsManager.d("Record event: $event")

        // record returns at once; the coroutine is not tied to any lifecycle, and an exception
        // from the user lookup, device info or a send stops the remaining sends and goes to
        // loggingCoroutineExceptionHandler.
        GlobalScope.launch(loggingCoroutineExceptionHandler) {
            val user = authorizationManager.getSelectedUser()
            val deviceInfo = deviceInfoManager.getDeviceInfo()
            analyticsSystems.forEach {
                it.send(event, user, deviceInfo)
            }
        }
    }

}
