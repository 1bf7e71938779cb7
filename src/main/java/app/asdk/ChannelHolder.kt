/*
 * Holds payment channel entries and the selected one; channels is the channelList object typed
 * read-only, and channelsById is a separate concurrent lookup by id.
 */
package app.asdk

import Logs.Logger2 as LoggerX
import app.text.PayChannel
import com.renrinex.android.asdk.core.log.LoggerFactory
import com.renrinex.android.asdk.core.net.entity.PayChannelInfo
import java.util.concurrent.ConcurrentHashMap

class ChannelHolder {
    val logger: LoggerX = LoggerFactory.getLogger("ChannelHolderLog")

    val channelList = ArrayList<PayChannelInfo>()
    val channels: List<PayChannelInfo> = channelList
    val channelsById = ConcurrentHashMap<Long, PayChannel>()

    var initialized: Boolean = true
    var selectedChannel: PayChannelInfo? = null

    fun getSelectedChannelId(): String {
        return if (selectedChannel != null) selectedChannel!!.id.toString() else "web_pay_unselect"
    }

    fun selectChannel(index: Int) {
        // An out-of-range index falls back to the first channel; an empty list makes first()
        // throw.
        selectedChannel = channels.getOrNull(index) ?: channels.first()
    }

    fun getChannelById(channelId: Long): PayChannel? {
        return channelsById[channelId]
    }


    companion object {
        @JvmStatic
        fun setFirstChannel(
            channelHolder: ChannelHolder,
            channelList: List<PayChannelInfo>
        ): List<PayChannelInfo> {
            // Uses the passed list, not the holder's, selects its first entry and returns it
            // alone; empty input throws.
            val first = channelList.first()
            channelHolder.selectedChannel = first
            return listOf(first)
        }
    }
}
