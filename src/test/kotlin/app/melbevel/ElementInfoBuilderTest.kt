/*
 * Builds a scroll view, a box and a 100 by 50 button in a real activity, and tags the box and the
 * button with ids. It then checks that ElementInfoBuilder takes report policies from the element
 * first and from the shared configuration otherwise. It also checks that the builder records the
 * parent chain and the scroll container, and refuses views without an id or a scroll container.
 */
package app.melbevel

import android.app.Activity
import android.os.Looper
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import app.element.ElementStack
import app.element.ElementUtils
import com.tencent.qqlive.module.videoreport.inner.VideoReportInner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ElementInfoBuilderTest {

    @Test
    fun elementPoliciesComeFromTheElementThenTheConfiguration() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val scroll = ScrollView(activity)
        val box = LinearLayout(activity)
        val buy = Button(activity)
        box.addView(buy, LinearLayout.LayoutParams(100, 50))
        scroll.addView(box)
        activity.setContentView(scroll)
        // Running the main looper lets layout happen, so the rects below have real sizes.
        shadowOf(Looper.getMainLooper()).idle()
        ElementUtils.elementIds[box] = "list"
        ElementUtils.elementIds[buy] = "buy"
        val inner = VideoReportInner.getInstance()
        inner.exposePolicies[buy] = ReportPolicies.ExposePolicy.REPORT_NONE
        // The button has no end-expose policy of its own here, so this configuration value is what
        // turns end-expose reporting off below.
        inner.configuration.`〇00oOOo` = ReportPolicies.EndExposePolicy.REPORT_NONE

        val info = ElementInfoBuilder.create(buy)!!

        assertEquals("buy", info.elementId)
        assertTrue(info.clickReportEnabled)
        assertFalse(info.exposeReportEnabled)
        assertFalse(info.endExposeReportEnabled)
        // The chain holds only the tagged ancestors, not the element itself: here the box's
        // "list".
        assertEquals(listOf("list"), ElementStack.chains.peek())
        assertSame(scroll, ElementUtils.scrollView.get())
        assertEquals(100, info.rect.width())
        assertEquals(50, info.globalRect.height())
        // Only checks that binding the info to its view does not throw.
        ViewBinder(info, buy)

        inner.clickPolicies[box] = ReportPolicies.ClickPolicy.REPORT_NONE
        assertFalse(ElementInfoBuilder.create(box)!!.clickReportEnabled)
        // no element id, or no scroll container around the element
        assertNull(ElementInfoBuilder.create(Button(activity)))
        val loose = Button(activity)
        ElementUtils.elementIds[loose] = "loose"
        assertNull(ElementInfoBuilder.create(loose))
    }
}
