/*
 * Returns a newly constructed ChannelHolder each time the lambda is called.
 */
package com.renrinex.android.asdk.core

import app.asdk.ChannelHolder

internal val ChannelHolderFactory: () -> ChannelHolder = { ChannelHolder() }
