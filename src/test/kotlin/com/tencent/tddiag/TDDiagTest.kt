/*
 * Drives TDDiag against a local HttpServer whose /diag/ route knows app diag-app with key diag-key
 * and queues each request it receives. initialize points TDDiag at that server's base URL and sets
 * the log adapter. The first test covers config sync around initialization; the second uploads the
 * hourly log files LoggerFactory writes.
 */
package com.tencent.tddiag

import android.util.Log
import app.purchase.retry.DiagnoseLogAdapter
import com.renrinex.android.asdk.core.log.LoggerFactory
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.DiagRoute

// Runs in name order: the first test needs TDDiag not yet initialized.
@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class TDDiagTest {
    private val route = DiagRoute(mapOf("diag-app" to "diag-key"))
    /**
     * Port 0 lets the system pick a free port, and initialize reads the real one from
     * server.address.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/diag/", route)
        start()
    }

    @After
    fun stop() = server.stop(0)

    private fun initialize() = TDDiag.initialize(RuntimeEnvironment.getApplication(), TDDiagConfig.Builder()
        .setAppId("diag-app").setAppKey("diag-key").setLoggerAdapter(DiagnoseLogAdapter())
        .setEnvironment("http://127.0.0.1:${server.address.port}/").build())

    @Test
    fun a_syncConfigThrowsBeforeInitThenPullsOncePerInterval() {
        // syncConfig throws IllegalStateException until initialize has run.
        assertThrows(IllegalStateException::class.java) { TDDiag.syncConfig() }
        initialize()
        // A forced sync returns true and the route receives a config request. An unforced call
        // right after returns false, so no second pull happens within the interval.
        assertTrue(TDDiag.syncConfig(true))
        assertEquals("config", route.received.poll(10, SECONDS)!!.kind)
        assertFalse(TDDiag.syncConfig())
    }

    @Test
    fun b_uploadSendsTheHourlyLogFiles() {
        LoggerFactory.initLogFactory(RuntimeEnvironment.getApplication())
        // The line is written to the current hour's file before TDDiag starts, so the upload has a
        // log file to send.
        LoggerFactory.writeToFile("Shop", Log.INFO, "order o1 paid")
        initialize()
        TDDiag.setUserId("u1")
        val results = LinkedBlockingQueue<Boolean>()
        // The time range runs from 1 to now, which covers the file just written. The listener puts
        // its ok flag on the queue for the test thread.
        TDDiag.upload(UploadParam("feedback").setTimestamp(1, System.currentTimeMillis())
            .setListener({ ok, _ -> results.add(ok) }, true))

        assertEquals(true, results.poll(10, SECONDS))
        val upload = route.received.poll(10, SECONDS)!!
        assertEquals("u1", upload.body.get("userId").asString)
        // The file text has the name, then the message: "Shop order o1 paid".
        assertTrue(upload.files.any { (name, text) -> name.endsWith(".txt") && text.contains("Shop order o1 paid") })
    }
}
