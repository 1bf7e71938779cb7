/*
 * Turns a raw event into this SDK's own analytics event and posts it in the background. The public
 * send adds the SDK version, package name, user and device ids, API level and the current time.
 * The private send logs the result and launches the network call, so callers never wait on it. No
 * setup is needed before send.
 */
package ru.jalnotro.sdk.analytics

import android.os.Build
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import ru.jalnotro.sdk.log.LogsManager
import ru.jalnotro.sdk.model.BazarUser
import ru.jalnotro.sdk.model.DeviceInfo
import ru.jalnotro.sdk.model.SelfMadeAnalyticsEvent
import ru.jalnotro.sdk.network.AnalyticsNetworkApi
import java.util.Calendar

internal class SelfMadeAnalyticsSystem(
    private val sdkVersion: String,
    private val packageName: String,
    private val analyticsNetworkApi: AnalyticsNetworkApi,
    private val logsManager: LogsManager,
    private val loggingCoroutineExceptionHandler: CoroutineExceptionHandler
) : AnalyticsSystem {

    override fun initialize() {
        // nothing to do here
    }

    override fun send(event: RawAnalyticsEvent, user: BazarUser?, deviceInfo: DeviceInfo) {
        // Pairs on the right win in a map plus, so these two fixed values replace any same keys
        // the event already carried.
        val paramsWithMandatoryFields = event.params + ("product_amount" to "1") + ("operation_code" to "1")
        val result = SelfMadeAnalyticsEvent(
            actionName = event.eventLabel,
            createDateTime = Calendar.getInstance(),
            sdkVersion = sdkVersion,
            packageName = packageName,
            userId = user?.id ?: "",
            deviceId = deviceInfo.deviceId,
            advertisingId = deviceInfo.advertisingId,
            androidSdkNum = Build.VERSION.SDK_INT,
            params = paramsWithMandatoryFields
        )
        send(result)
    }

    private fun send(event: SelfMadeAnalyticsEvent) {
        logsManager.d("SelfMadeAnalyticsEvent $event")

        // A failure in sendEvent goes to the injected handler and is not rethrown to send's
        // caller.
        GlobalScope.launch(loggingCoroutineExceptionHandler) {
            analyticsNetworkApi.sendEvent(event)
        }
    }

}
