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
 * wait and go with the next one. Events named in reportSampleEvents go out at reportSampleRate
 * percent, as the stored report config says (refreshConfig re-reads it).
 */
object BeaconHttpAdapter {
    private val logger = LoggerFactory.getLogger("BeaconHttpAdapterLog")
    private val client = OkHttpClient()
    private val JSON = "application/json; charset=utf-8".toMediaType()
    private val pending = ArrayList<JSONObject>()
    private val random = Random()

    @Volatile
    private var sampleEvents: Set<String> = emptySet()

    @Volatile
    private var sampleRate = 100

    fun refreshConfig() {
        val sp = ASDKManager.app.getSharedPreferences("app_asdk_sp", Context.MODE_PRIVATE)
        sampleEvents = sp.getString("reportSampleEvents", "").orEmpty().split(",").map { it.trim() }.filter { it.isNotEmpty() }.toSet()
        sampleRate = sp.getString("reportSampleRate", "")?.toIntOrNull() ?: 100
    }

    fun post(event: JSONObject) {
        if (event.optString("event") in sampleEvents && random.nextInt(100) >= sampleRate) {
            return
        }
        val batch = synchronized(pending) {
            pending.add(event)
            if (HostRegistry.reportHosts.isEmpty()) return
            ArrayList(pending).also { pending.clear() }
        }
        val host = HostRegistry.reportHosts.first()
        for (e in batch) {
            val request = Request.Builder().url(host).post(e.toString().toRequestBody(JSON)).build()
            client.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    logger.warn("report failed: ${e.message}")
                }

                override fun onResponse(call: Call, response: Response) = response.close()
            })
        }
    }
}
