/*
 * Checks three process-wide singletons used for page state. The PageStateRegistrar holder gives
 * the same instance every time and is registered once with the LifecycleRegistry holder.
 * ActivityCallbackManager passes an activity event to each callback in its list. PageRegistry
 * keeps page entries in one shared map.
 */
package app.state

import android.app.Activity
import app.lifecycle.ActivityCallbackManager
import app.lifecycle.ActivityLifecycleCallback
import app.lifecycle.LifecycleRegistry
import lorvito.PageRegistry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PageStateTest {

    @Test
    fun pageStateRegistersOnceOnFirstUse() {
        val registrar = PageStateRegistrar.RegistrarHolder.instance
        assertSame(registrar, PageStateRegistrar.RegistrarHolder.instance)
        // The list equality below holds only if nothing else in the process has registered a state
        // with this holder before.
        LifecycleRegistry.Holder.instance.register(registrar)
        assertEquals(listOf(registrar), LifecycleRegistry.Holder.instance.states)
    }

    @Test
    fun activityCallbacksReachEachRegisteredCallback() {
        val manager = ActivityCallbackManager()
        val seen = mutableListOf<String>()
        val callback = object : ActivityLifecycleCallback {
            override fun onActivityCreated(activity: Activity) {}
            override fun onActivityDestroyed(activity: Activity) {}
            override fun onActivityPause(activity: Activity) {}
            override fun onActivityResume(activity: Activity) { seen.add(activity.localClassName) }
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
        }
        // Only onActivityResume records anything, so one resume sent to the one registered
        // callback gives exactly one entry.
        manager.callbacks.add(callback)
        // The activity is built but not set up, which is enough for a callback that reads only its
        // class name.
        val activity = Robolectric.buildActivity(Activity::class.java).get()
        manager.callbacks.forEach { it.onActivityResume(activity) }
        assertEquals(1, seen.size)
    }

    @Test
    fun pageRegistryIsOneMapForTheProcess() {
        val entry = PageRegistry.PageEntry()
        PageRegistry.entries["home"] = entry
        assertSame(entry, PageRegistry.entries["home"])
        // A fresh PageEntry has lastTime -1 before anything sets it.
        assertEquals(-1L, entry.lastTime)
    }
}
