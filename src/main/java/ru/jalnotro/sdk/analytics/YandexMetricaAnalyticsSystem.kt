/*
 * Reports SDK events and successful payments to AppMetrica through the static YandexMetrica API.
 * initialize activates the library with a key chosen by environment, and both initialize and send
 * do nothing while analytics is off. send builds a name from the action, label and package, plus a
 * flat payload of fixed project fields, product info and auth state. A PaymentSuccess also gets a
 * revenue record that carries the same payload.
 */
package ru.jalnotro.sdk.analytics

import android.app.Application
import com.yandex.metrica.Revenue
import com.yandex.metrica.YandexMetrica
import com.yandex.metrica.YandexMetricaConfig
import java.util.Currency
import ru.jalnotro.sdk.model.BazarUser
import ru.jalnotro.sdk.model.DeviceInfo
import ru.jalnotro.sdk.model.SdkApiEnvironment
import ru.jalnotro.sdk.model.SdkApiOptions

internal class YandexMetricaAnalyticsSystem(
    private val application: Application,
    private val sdkVersion: String,
    private val options: SdkApiOptions
) : AnalyticsSystem {

    /**
     * Read once at construction and used both in event names and as the payload's productName.
     */
    private val packageName = application.packageName

    override fun initialize() {
        if (options.enableAnalytics) {
            // Any environment other than RELEASE gets the debug key.
            val apiKey = if (options.environment == SdkApiEnvironment.RELEASE) {
                "YANDEX_METRICA_RELEASE_API_KEY"
            } else {
                "YANDEX_METRICA_DEBUG_API_KEY"
            }
            val builder = YandexMetricaConfig.newConfigBuilder(apiKey).withCrashReporting(true)
            if (options.withLogs) {
                builder.withLogs()
            }
            val config = builder.build()

            YandexMetrica.activate(application.applicationContext, config)
            // Auto tracking is turned on only after activate, and on the same Application.
            YandexMetrica.enableActivityAutoTracking(application)
        }
    }

    override fun send(event: RawAnalyticsEvent, user: BazarUser?, deviceInfo: DeviceInfo) {
        if (!options.enableAnalytics) return
        val eventName = getEventName(event)

        // Events without an action are dropped entirely, so the name built above, which would hold
        // "null" for the action, is never reported.
        if (event.eventAction != null) {
            val eventPayload = getEventPayload(event, user, deviceInfo)
            YandexMetrica.reportEvent(eventName, eventPayload)
            if (event is PaymentSuccess) {
                sendRevenue(event, eventPayload)
            }
        }
    }

    private fun getEventName(event: RawAnalyticsEvent) : String {
        // Example: action "open", label "pay", package "com.app" gives
        // "jalnotro-open-pay-com.app".
        return "jalnotro-" +
                event.eventAction +
                "-" +
                event.eventLabel +
                "-" +
                packageName
    }

    private fun getEventPayload(event: RawAnalyticsEvent, user: BazarUser?, deviceInfo: DeviceInfo) : MutableMap<String, Any?> {

        val productInfo: Map<String, String?> = mutableMapOf(
            "productName" to packageName,
            "productId" to options.applicationId,
            "touchPoint" to "sdk"
        )

        val eventPayload: MutableMap<String, Any?> = mutableMapOf(
            "timeStamp" to System.currentTimeMillis(),
            "projectName" to "jalnotro",
            "screenName" to "/jalnotro",
            "actionGroup" to "non_interactions"
        )

        eventPayload += productInfo

        // Only a non-null ssoGuid marks the user as signed in; the user's id field is not used
        // here.
        val userId = user?.ssoGuid
        if (userId != null) {
            eventPayload["userId"] = userId
            eventPayload["userAuth"] = 1
        } else {
            eventPayload["userAuth"] = 0
        }
        return eventPayload
    }

    private fun sendRevenue(event: PaymentSuccess, params: MutableMap<String, Any?>) {
        // Converts the price to the micros the builder expects, so a price of 150 becomes
        // 150000000. The currency is always RUB, and the payload travels as the map's toString
        // text.
        val price = (event.price * 1000000L).toLong()
        val revenue: Revenue = Revenue.newBuilderWithMicros(price,
        Currency.getInstance("RUB")).withProductID(event.productGuid).withPayload(params.toString()).build()

        YandexMetrica.reportRevenue(revenue)
    }

}
