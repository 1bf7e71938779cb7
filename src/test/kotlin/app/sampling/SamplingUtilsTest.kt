/*
 * Checks SamplingUtils.shouldSample against SamplingRate values out of 10000: null always samples,
 * 0 never does, 10000 always does, and 5000 hits about half of 2000 draws.
 */
package app.sampling

import com.tencent.qqlive.module.videoreport.inner.VideoReportInner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SamplingUtilsTest {

    @Test
    fun eventsAreSampledByTheirRateOutOfTenThousand() {
        VideoReportInner.getInstance().debugMode = true
        assertTrue(SamplingUtils.shouldSample(null))
        assertFalse(SamplingUtils.shouldSample(SamplingRate(0, 0f)))
        assertTrue(SamplingUtils.shouldSample(SamplingRate(10000, 1f)))
        val half = SamplingRate(5000, 0.5f)
        // The draw is random, so the test accepts 800..1200 hits around the expected 1000 rather
        // than an exact count.
        val hits = (1..2000).count { SamplingUtils.shouldSample(half) }
        assertTrue(hits in 800..1200)
        assertEquals("SamplingRate{0.5}", half.toString())
    }
}
