/*
 * Builds each standard event's ValidatedParams class from ParamRegistry.eventClasses by
 * reflection, then checks two things: check reports every missing required parameter, and
 * fillParams writes default values into a caller's map. It also checks that logAndToast shows a
 * toast only while VideoReportInner's debugMode is on.
 */
package app.report2

import com.tencent.qqlive.module.videoreport.inner.VideoReportInner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class ParamRegistryTest {

    /**
     * Calls the no-argument constructor of the class registered for the event, so each call gives
     * a new instance with empty params; the cast throws if a registered class is not a
     * ValidatedParams.
     */
    private fun task(event: StandardEvent) =
        (ParamRegistry.eventClasses[event] as Class<*>).getDeclaredConstructor().newInstance() as ValidatedParams<*>

    @Test
    fun standardEventsCheckTheirRequiredParams() {
        val start = task(StandardEvent.VIDEO_START)
        assertTrue(start is VideoStartParams)
        start.params["PlaySessionId"] = "s1"
        // An empty string counts as missing, so the message names only VideoContentId even though
        // PlaySessionId is set.
        start.params["VideoContentId"] = ""
        val invalid = start.check()
        assertFalse(invalid.valid)
        assertEquals("[VideoContentId] 是必填项，请修改\n", invalid.message)

        start.params["VideoContentId"] = "v1"
        val valid = start.check()
        assertTrue(valid.valid)
        assertEquals("", valid.message)

        // Fixes the default locale so the formatted defaults checked below do not depend on the
        // machine running the test.
        Locale.setDefault(Locale.US)
        val end = task(StandardEvent.VIDEO_END)
        assertEquals(listOf("PlaySessionId", "VideoContentId").joinToString("") { "[$it] 是必填项，请修改\n" }, end.check().message)
        // For an unfilled VIDEO_END, fillParams is expected to put a null error code and zero
        // defaults, with play_per at two decimals, into the map it is given.
        val filled = HashMap<String, String?>()
        end.fillParams(filled)
        assertEquals(mapOf("video_error_code" to null, "play_end_time" to "0", "play_lvtm" to "0", "play_per" to "0.00"), filled)
        // Filling the start params into the same map adds play_start_time with its default "0".
        start.fillParams(filled)
        assertEquals("0", filled["play_start_time"])
    }

    @Test
    fun checkMessagesToastOnlyInDebugMode() {
        ParamRegistry.logAndToast("quiet")
        assertEquals(0, ShadowToast.shownToastCount())
        VideoReportInner.getInstance().debugMode = true
        ParamRegistry.logAndToast("missing id")
        assertEquals("missing id", ShadowToast.getTextOfLatestToast())
        VideoReportInner.getInstance().debugMode = false
    }
}
