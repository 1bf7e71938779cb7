/*
 * Keeps weak references to registered activities and prunes them each time one is registered.
 */
package app.asdk

import android.app.Activity
import java.lang.ref.WeakReference

/**
 * The SDK's own live activities (weakly held, so a destroyed one is not kept).
 */
object ActivityLifecycleRegistry {
    private val activities = mutableListOf<WeakReference<Activity>>()

    @Synchronized
    fun register(activity: Activity) {
        // Drops entries whose activity was collected or destroyed, since != false is true both for
        // null and for true.
        activities.removeAll { it.get()?.isDestroyed != false }
        activities.add(WeakReference(activity))
    }
}
