/*
 * Callback that receives a single config value as a string.
 */
package app.config

/**
 * Receives one config value ("" when the key is absent).
 */
fun interface SingleValueListener {
    fun onValue(value: String)
}
