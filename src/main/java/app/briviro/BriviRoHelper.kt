/*
 * Builds one JSON report per event, with the public parameters merged in before the event's own,
 * and hands it to BeaconHttpAdapter.post.
 */
package app.briviro

import app.report.BeaconHttpAdapter
import com.renrinex.android.asdk.core.ASDKManager
import org.json.JSONObject

/**
 * The SDK's event reporter: each event carries the public parameters and its own, and goes to the
 * report hosts through BeaconHttpAdapter.
 */
object BriviRoHelper {
    /**
     * Rebuilt on every access, so the values follow ASDKManager's current app id and user.
     */
    val publicParams: Map<String, String>
        get() = mapOf(
            "app_id" to ASDKManager.appId,
            "user_id" to ASDKManager.getUserid(),
            "package_name" to packageName(),
        )

    /**
     * Gives an empty package name when ASDKManager.app is not set yet, instead of throwing.
     */
    private fun packageName(): String = try {
        ASDKManager.app.packageName
    } catch (e: UninitializedPropertyAccessException) {
        ""
    }

    fun postCustomEvent(eventName: String, params: Map<String, Any?>) {
        val merged = JSONObject()
        publicParams.forEach { (k, v) -> merged.put(k, v) }
        // Event params go in after the public ones, so a param with the same name replaces the
        // public value. A null value is sent as an empty string, because JSONObject.put with null
        // would remove the key.
        params.forEach { (k, v) -> merged.put(k, v ?: "") }
        BeaconHttpAdapter.post(
            JSONObject().put("event", eventName).put("time", System.currentTimeMillis()).put("params", merged)
        )
    }
}
