/*
 * Callback that receives a batch of config values as one map.
 */
package app.config

/**
 * Functional interface, so callers can pass a lambda. The map is keyed by config name.
 */
fun interface ConfigValuesListener {
    fun onConfigReceived(configs: Map<String, String>)
}
