/*
 * Wraps a position callback. Before forwarding the position, it finishes any live
 * ChannelSelectActivity, clears its result handler and marks it finished.
 */
package com.renrinex.android.asdk.core

class PayClickCallback(private val callBack: (Int) -> Unit) : (Int) -> Unit {
    override fun invoke(position: Int) {
        ChannelSelectActivity.logger.debug("---start---pay----click position: $position")
        ChannelSelectActivity.instance?.finish()
        ChannelSelectActivity.onSelectResult = null
        ChannelSelectActivity.finished = true
        callBack.invoke(position)
    }
}
