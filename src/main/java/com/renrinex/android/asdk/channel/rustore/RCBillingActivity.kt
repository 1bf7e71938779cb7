/*
 * Hands every Intent this Activity receives to the RuStore billing client held by RustoreChannel,
 * and does nothing while that client is null.
 */
package com.renrinex.android.asdk.channel.rustore

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import ru.rustore.sdk.billingclient.RuStoreBillingClient

/**
 * 把收到的Intent转交给RuStore计费客户端处理
 */
class RCBillingActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A non-null saved state means the Activity was recreated, and its launch Intent was
        // already passed on at first creation.
        if (savedInstanceState == null) {
            RustoreChannel.billingClientRu?.onNewIntent(intent)
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

        RustoreChannel.billingClientRu?.onNewIntent(intent)
    }
}
