/*
 * A warn call fills its {} placeholders in order, e.g. "order {} failed {}" with o1 and 3 gives
 * "order o1 failed 3". The line goes straight to the callback set on LoggerFactory and is also
 * queued on HandlerHolder.logWriteHandler, which appends "name text" to a file for the current
 * hour under filesDir.
 */
package com.renrinex.android.asdk.core.log

import android.util.Log
import org.robolectric.RuntimeEnvironment
import app.executor.HandlerHolder
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoggerFactoryTest {

    @Test
    fun loggedLineReachesCallbackAndHourlyFile() {
        val app = RuntimeEnvironment.getApplication()
        val lines = mutableListOf<Triple<Int, String, String>>()
        LoggerFactory.initLogFactory(app)
        LoggerFactory.setLoggedCallBack { level, name, text -> lines.add(Triple(level, name, text)) }

        LoggerFactory.getLogger("Shop").warn("order {} failed {}", "o1", 3)

        // The callback has already run when warn returns, because lines is checked before any
        // looper is idled.
        assertEquals(listOf(Triple(Log.WARN, "Shop", "order o1 failed 3")), lines)
        // The file write only happens once the log write handler's looper runs, so it is idled
        // before the file is read.
        shadowOf(HandlerHolder.logWriteHandler!!.looper).idle()
        // The expected name is built the same way: the current hour as yyyy-MM-dd HH with
        // Locale.CHINA, plus .txt.
        val hour = SimpleDateFormat("yyyy-MM-dd HH", Locale.CHINA).format(System.currentTimeMillis())
        val file = File(app.filesDir, "$hour.txt")
        assertTrue(file.readText().contains("Shop order o1 failed 3"))
    }
}
