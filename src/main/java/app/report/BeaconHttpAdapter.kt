/*
 * Filters report events by the stored config and by sampling, queues them until a report host is
 * known, then posts each one as its own asynchronous JSON request.
 */
package app.report

import android.content.Context
import com.renrinex.android.asdk.core.ASDKManager
import com.renrinex.android.asdk.core.log.LoggerFactory
import host.HostRegistry
import java.io.IOException
import java.util.Random
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

/**
 * Posts report events to the first report host. Events posted before init has given a report host
 * wait and go with the next one. The stored report config (read at the first event; refreshConfig
 * re-reads it): needReportKey "0" turns reporting off; events named in reportSampleEvents go out
 * at reportSampleRate percent; logReportSampleBeacon "1" logs each sampled event's outcome.
 */
object BeaconHttpAdapter {
    private val logger = LoggerFactory.getLogger("BeaconHttpAdapterLog")
    private val client = OkHttpClient()
    private val JSON = "application/json; charset=utf-8".toMediaType()
    /**
     * Events waiting for a report host; guarded by its own lock and drained whole on each flush.
     */
    private val pending = ArrayList<JSONObject>()
    private val random = Random()

    @Volatile
    private var sampleEvents: Set<String> = emptySet()

    @Volatile
    private var sampleRate = 100

    @Volatile
    private var needReport = true

    @Volatile
    private var logSample = false

    @Volatile
    private var loaded = false

    fun refreshConfig() {
        val sp = ASDKManager.app.getSharedPreferences("app_asdk_sp", Context.MODE_PRIVATE)
        // A comma list, trimmed, with blanks dropped: " a, b,,c" gives {a, b, c}.
        sampleEvents = sp.getString("reportSampleEvents", "").orEmpty().split(",").map { it.trim() }.filter { it.isNotEmpty() }.toSet()
        // A missing or non-numeric rate falls back to 100, which sends every sampled event.
        sampleRate = sp.getString("reportSampleRate", "")?.toIntOrNull() ?: 100
        // Any value but "0", including a missing one, keeps reporting on.
        needReport = sp.getString("needReportKey", "") != "0"
        logSample = sp.getString("logReportSampleBeacon", "") == "1"
        loaded = true
    }

    fun post(event: JSONObject) {
        // Config is read once, on the first event; later changes take effect only through
        // refreshConfig.
        if (!loaded) refreshConfig()
        if (!needReport) return
        val name = event.optString("event")
        if (name in sampleEvents) {
            // nextInt(100) gives 0 to 99, so rate 30 lets 30 of the 100 values through; 100 or
            // more sends all, 0 or less sends none.
            val sampledIn = random.nextInt(100) < sampleRate
            if (logSample) logger.info("report sample $name at $sampleRate%: ${if (sampledIn) "sent" else "dropped"}")
            if (!sampledIn) return
        }
        val batch = synchronized(pending) {
            pending.add(event)
            // With no host yet, the event stays queued and post returns from inside the lock.
            if (HostRegistry.reportHosts.isEmpty()) return
            // Copying and then clearing under the lock hands each queued event to exactly one
            // flush.
            ArrayList(pending).also { pending.clear() }
        }
        val host = HostRegistry.reportHosts.first()
        // Every event goes as a separate request to the same host.
        for (e in batch) {
            val request = Request.Builder().url(host).post(e.toString().toRequestBody(JSON)).build()
            client.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    logger.warn("report failed: ${e.message}")
                }

                // Closing releases the connection; the status code is not checked.
                override fun onResponse(call: Call, response: Response) = response.close()
            })
        }
    }
}
