/*
 * Runs ScrollTracker, ActivityLayoutListener, DetachLayoutListener and ViewRegistry inside a
 * Robolectric activity whose content is a FrameLayout root. Views are added at a fixed 200x300
 * size, and the main looper is idled so layout runs. Scroll changes are fired by calling
 * ViewTreeObserver's hidden dispatch method through reflection. The tests check that a session
 * keeps the deepest offset and ends once its view leaves the window, that the activity's first
 * global layout tracks scrollable views once, and that the registry keeps only views whose context
 * is an Activity.
 */
package app.scroll

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.ScrollView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScrollTrackerTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val root = FrameLayout(activity).also { activity.setContentView(it) }

    /**
     * Idling the main looper after addView lets the pending layout pass run, so the view has its
     * size and is attached before any tracking starts.
     */
    private fun add(view: View) = view.also {
        root.addView(it, ViewGroup.LayoutParams(200, 300))
        shadowOf(Looper.getMainLooper()).idle()
    }

    // the window dispatches scroll changes when it draws, which Robolectric does not do
    private fun scroll(view: View, y: Int) {
        view.scrollTo(0, y)
        ViewTreeObserver::class.java.getDeclaredMethod("dispatchOnScrollChanged")
            .apply { isAccessible = true }.invoke(root.viewTreeObserver)
    }

    @Test
    fun scrollsRecordTheDeepestOffsetUntilTheViewLeavesItsWindow() {
        val panel = add(FrameLayout(activity))
        // ScrollTracker reports scroll changes to the session's callback, and the session records
        // them in maxOffset and ended.
        val session = ScrollMonitor.Session(panel)
        ScrollTracker.track(panel, session.callback)
        scroll(panel, 100)
        scroll(panel, 40)
        // Scrolls of 100 and then 40 give 400, which is the 100 offset plus the 300 px view
        // height; the smaller later scroll does not lower it.
        assertEquals(400, session.maxOffset)
        assertFalse(session.ended)

        // After the panel is removed, the next scroll change anywhere in the tree, here on the
        // root, ends the session and drops the panel from trackedViews.
        root.removeView(panel)
        scroll(root, 10)
        assertTrue(session.ended)
        assertFalse(panel in ScrollTracker.trackedViews)
        // findReader picks a reader by view type, and a ListView gets the AbsListReader.
        assertTrue(ScrollTracker.findReader(ListView(activity)) is ScrollTracker.AbsListReader)
    }

    @Test
    fun firstLayoutTracksTheActivityOnceAndDetachDropsTheListener() {
        // The first global layout of the decor view tracks the ScrollView but not the plain
        // FrameLayout root.
        val list = add(ScrollView(activity))
        val decor = activity.window.decorView
        decor.viewTreeObserver.addOnGlobalLayoutListener(ActivityLayoutListener(ActivityTracker(), activity, decor))
        decor.viewTreeObserver.dispatchOnGlobalLayout()
        assertTrue(list in ScrollTracker.trackedViews)
        assertFalse(root in ScrollTracker.trackedViews)
        // A ScrollView added after that first layout stays untracked, because the listener acts
        // only once per activity.
        val late = add(ScrollView(activity))
        decor.viewTreeObserver.dispatchOnGlobalLayout()
        assertFalse(late in ScrollTracker.trackedViews)

        var layouts = 0
        val counter = ViewTreeObserver.OnGlobalLayoutListener { layouts++ }
        late.viewTreeObserver.addOnGlobalLayoutListener(counter)
        // When late is detached, DetachLayoutListener removes counter from the view's observer, so
        // the next global layout does not reach it and the count stays 0.
        late.addOnAttachStateChangeListener(DetachLayoutListener(late, counter))
        root.removeView(late)
        decor.viewTreeObserver.dispatchOnGlobalLayout()
        assertEquals(0, layouts)
    }

    @Test
    fun viewRegistryKeepsViewsOfActivityContextsOnly() {
        val registry = ViewRegistry()
        val owner = View(activity)
        // A View with an Activity context, or a non-View object whose owner sits in an Activity,
        // resolves to that Activity. A View on the application context gives null, and so does a
        // null owner.
        assertSame(activity, registry.contextOf(View(activity), owner))
        assertSame(activity, registry.contextOf("dialog", owner))
        assertNull(registry.contextOf(View(RuntimeEnvironment.getApplication()), owner))
        assertNull(registry.contextOf(owner, null))

        // register groups views under their context in viewsByContext.
        registry.register(owner, activity)
        assertEquals(setOf(owner), registry.viewsByContext[activity])
    }
}
