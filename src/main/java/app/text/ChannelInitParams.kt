/*
 * Carries an enabled flag and free-form settings handed to PayChannel.init.
 */
package app.text

class ChannelInitParams(
    val enabled: Boolean,
    val customParams: Map<String, Any>
)
