package channel

/**
 * The distribution channel read from the APK; success is false when none was found.
 */
class ChannelInfo(val success: Boolean = false, val channel: String? = null)
