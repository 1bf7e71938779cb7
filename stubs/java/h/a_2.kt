/*
 * Stand-in for the checks and intents helper inside Xiaomi's billing library (the billing service
 * is not rebuilt).
 */
package h

import android.app.Activity
import android.content.Intent

object a_2 {
    /** True when any of [values] is null. */
    @JvmStatic
    fun a(values: Array<out Any?>) = values.any { it == null }

    /** True when any of [values] is null or empty. */
    @JvmStatic
    fun a(values: Array<out String?>) = values.any { it.isNullOrEmpty() }

    /** The billing service's page for [action] (the stand-in has no older service to ask for [oldAction]). */
    @JvmStatic
    fun a(action: String, oldAction: String) = Intent(action)

    /** Whether a page on the device answers [intent]. */
    @JvmStatic
    fun a(activity: Activity, intent: Intent) = intent.resolveActivity(activity.packageManager) != null
}
