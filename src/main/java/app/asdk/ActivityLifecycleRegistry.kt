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
        activities.removeAll { it.get() == null || it.get()!!.isDestroyed }
        activities.add(WeakReference(activity))
    }
}
