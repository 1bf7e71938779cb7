/*
 * Formats a PayChannelInfo as one comma-separated line, leaving out icon.
 */
@file:JvmName("PayChannelInfoKt")

package com.renrinex.android.asdk.core.net.entity

fun PayChannelInfo.string() =
    "id: $id," + "name: $name," + "desc: $desc," + "initParams: $initParams," + "className: $className," + "verifyStatus: $verifyStatus"
