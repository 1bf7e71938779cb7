/*
 * Holds one channel row's icon and name views. Each lookup runs on first access and is then reused
 * for that holder.
 */
package com.renrinex.android.asdk.core

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

class ChannelViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val iconView by lazy { itemView.findViewById<ImageView>(R.id.channel_select_item_channel_icon) }
    val nameView by lazy { itemView.findViewById<TextView>(R.id.channel_select_item_channel_name) }
}
