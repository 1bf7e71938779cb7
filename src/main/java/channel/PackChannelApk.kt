/*
 * Two independent readers. Each opens the APK as a zip, closes it through use, and returns an
 * empty ChannelInfo when nothing matches.
 */
package channel

import com.renrinex.android.asdk.core.log.LoggerFactory
import java.io.File
import java.util.zip.ZipFile

/**
 * Reads the distribution channel that packing wrote into an APK: first the archive comment
 * ("channel=<name>"), else a "META-INF/channel_<name>" entry.
 */
object PackChannelApk {
    val logger = LoggerFactory.getLogger("PackChannelApkLog")

    @Volatile
    var initialized = false

    fun init() {
        // Only sets the flag; the readers work whether or not init ran.
        initialized = true
    }

    /**
     * Comment lines are trimmed and the first that starts with "channel=" wins: "a\nchannel=cn1"
     * gives "cn1", while "channel=" alone counts as not found.
     */
    fun readChannel(apk: File): ChannelInfo = ZipFile(apk).use { zip ->
        val channel = zip.comment?.lineSequence()?.map { it.trim() }
            ?.firstOrNull { it.startsWith("channel=") }?.removePrefix("channel=")
        if (channel.isNullOrEmpty()) ChannelInfo() else ChannelInfo(true, channel)
    }

    /**
     * The first entry in archive order that has the prefix wins; the bare prefix with nothing
     * after it counts as not found.
     */
    fun readChannelFallback(apk: File): ChannelInfo = ZipFile(apk).use { zip ->
        val channel = zip.entries().asSequence().map { it.name }
            .firstOrNull { it.startsWith("META-INF/channel_") }?.removePrefix("META-INF/channel_")
        if (channel.isNullOrEmpty()) ChannelInfo() else ChannelInfo(true, channel)
    }
}
