/*
 * Callback for a finished config fetch, reporting success and values.
 */
package app.config

/**
 * Receives the outcome of a full config fetch: success and the config map.
 */
fun interface ConfigListener {
    fun onConfigLoaded(success: Boolean, config: Map<String, String>)
}
