/*
 * Starts the SDK against a local game host and checks what arrives at its report server. That
 * covers the init events with their app id, the config value and the report settings stored from
 * the config fetch, and the events that sampling or the report switch hold back. init waits for
 * both SDK init and the stored report config, so every test starts with the config already
 * fetched. The report helper polls the collected reports for an event by name.
 */
package app.report

import android.content.Context
import app.config.RainbowConfigUtils
import app.config.ReportConfigStore
import app.purchase.report.PurchaseReporter
import com.renrinex.android.asdk.unitywrapper.UnityPurchaseHelper
import example.GameHost
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Init's events at the report host, the remote config with its stored report config, and sampling. */
@RunWith(RobolectricTestRunner::class)
class BeaconReportTest {
    private val host = GameHost()
    /**
     * A getter, so each use reads the preferences of the current Robolectric application.
     */
    private val sp get() = RuntimeEnvironment.getApplication().getSharedPreferences("app_asdk_sp", Context.MODE_PRIVATE)

    @Before
    fun init() {
        UnityPurchaseHelper.init("demo-app", false)
        assertTrue(host.awaitInit())
        // the report config from get_config is stored once the fetch ends
        assertTrue(host.runUntil { sp.getString("reportSampleRate", null) != null })
    }

    @After
    fun stop() = host.server.stop()

    /**
     * Returns the first report with that event name, or null once the runUntil limit of 5_000
     * passes without one.
     */
    private fun report(name: String): JsonObject? {
        var found: JsonObject? = null
        host.runUntil(5_000) {
            found = host.server.reports.firstOrNull { it.getValue("event").jsonPrimitive.content == name }
            found != null
        }
        return found
    }

    /**
     * Reads a parameter's primitive content as a string, so numbers compare as text, as with "0".
     */
    private fun JsonObject.param(key: String) = getValue("params").jsonObject.getValue(key).jsonPrimitive.content

    @Test
    fun initEventsReachTheReportHost() {
        for (name in listOf("asdk_init_result", "start_up", "init_context_result", "get_pay_channel_list")) {
            val event = report(name)
            assertNotNull(name, event)
            assertEquals("demo-app", event!!.param("app_id"))
        }
        assertEquals("0", report("asdk_init_result")!!.param("return_code"))
        assertEquals("[1, 2, 3]", report("get_pay_channel_list")!!.param("pay_channel_channel_id_list"))
    }

    @Test
    fun configValueReachesListenerAndCacheAndReportConfigIsStored() {
        val values = LinkedBlockingQueue<String>()
        RainbowConfigUtils.requestConfig("ruPayWaitingDuration") { values.add(it) }
        // poll waits up to 10 seconds and gives null on timeout, which fails the check.
        assertEquals("10000", values.poll(10, SECONDS))
        assertEquals("10000", RainbowConfigUtils.getCachedValue("ruPayWaitingDuration"))
        val stored = RuntimeEnvironment.getApplication().getSharedPreferences("rainbow_config", Context.MODE_PRIVATE)
        assertTrue(host.runUntil { stored.getString("config_key", "")!!.contains("\"useWebDomStorageEnabled\":\"checkout;pay\"") })
        assertTrue(host.server.received.any { it.first == "get_config" })
        // These values come from the same stored report config whose sample rate init waited for.
        assertEquals("1", sp.getString("needReportKey", null))
        assertEquals("100", sp.getString("reportSampleRate", null))
        assertEquals("", sp.getString("logReportSampleBeacon", null))
    }

    @Test
    fun sampledOutAndSwitchedOffEventsAreNotSent() {
        val app = RuntimeEnvironment.getApplication()
        // With rate "0", both listed events are expected to be dropped.
        ReportConfigStore.saveNeedReportConfig(app, mapOf("needReportKey" to "1", "reportSampleEvents" to "store_launch_dialog_click, order_recover", "reportSampleRate" to "0"))
        PurchaseReporter.reportStoreLaunchDialogClick(true)
        PurchaseReporter.reportOrderRecover("o-sampled", 1)
        // needReportKey "0" switches reporting off, so the channel page event is expected not to
        // go out.
        ReportConfigStore.saveNeedReportConfig(app, mapOf("needReportKey" to "0"))
        PurchaseReporter.reportChannelPayPageLaunch(7L, "off", 1L)
        ReportConfigStore.saveNeedReportConfig(app, mapOf("needReportKey" to "1", "reportSampleEvents" to "order_recover", "reportSampleRate" to "100"))
        // Rate "100" for order_recover only, so this event is expected to be sent.
        PurchaseReporter.reportOrderRecover("o-sent", 1)

        // The report helper returns the first order_recover seen, so an earlier "o-sampled" report
        // would also fail this check.
        assertEquals("o-sent", report("order_recover")!!.param("order_id"))
        val sent = host.server.reports.map { it.getValue("event").jsonPrimitive.content }
        // This absence check runs only after "o-sent" has arrived.
        assertFalse(sent.toString(), "store_launch_dialog_click" in sent || "channel_pay_page_launch_result" in sent)
    }
}
