/*
 * Shows payment channels in a RecyclerView, each row with an icon loaded through ImageLoader and a
 * name, and keeps one row highlighted. A tap stores that row's position in selectedIndex and
 * redraws the whole list, so the highlight background moves to the new row.
 */
package com.renrinex.android.asdk.core

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import app.asdk.ImageLoader

import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.renrinex.android.asdk.core.net.entity.PayChannelInfo

class ChannelSelectAdapter(private val channels: List<PayChannelInfo>) :
        RecyclerView.Adapter<ChannelViewHolder>() {
    /**
     * Starts at 0, so the first channel is highlighted before any tap. A value past the end
     * highlights no row.
     */
    var selectedIndex = 0

    @SuppressLint("NotifyDataSetChanged")
    override fun onBindViewHolder(holder: ChannelViewHolder, position: Int) {
        // Rows past the end of channels are left unbound.
        if (position >= channels.size) {
            return
        }
        holder.itemView.setOnClickListener {
            ChannelSelectActivity.logger.debug("click position: $position")
            // Reads the holder's position when the tap happens, not the captured one; for example,
            // tapping the third row sets 2.
            selectedIndex = holder.position
            // Rebinding every row is what clears the old highlight.
            notifyDataSetChanged()
        }
        val channelInfo = channels[position]
        val selectItem = position == selectedIndex
        val itemView = holder.itemView
        ImageLoader.load(
            itemView.context,
            channelInfo.icon,
            holder.iconView,
            RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(R.drawable.default_placeholder)
                .error(R.drawable.default_placeholder)
        )
        holder.nameView.text = channelInfo.name
        // Both branches set a background because a recycled view keeps the one from its previous
        // row.
        if (selectItem) {
            holder.itemView.setBackgroundResource(R.drawable.bg_channel_select_item_select)
        } else {
            holder.itemView.setBackgroundResource(R.drawable.bg_channel_select_item_unselect)
        }
    }

    override fun getItemCount(): Int {
        return channels.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChannelViewHolder {
        return ChannelViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.item_channel_select,
                parent,
                false
            ),
        )
    }

}
