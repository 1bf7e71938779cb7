/*
 * Stand-in for the RuStore billing client's screens (the billing service is not rebuilt): its own
 * screen, which a purchase opens and which opens the pay sheet (closing it before the sheet answers
 * cancels the purchase), and the pay sheet, which answers the purchase as the store says and closes,
 * closing the client's screen with it.
 */
package ru.rustore.sdk.billingclient.presentation

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import ru.rustore.sdk.billingclient.RuStoreBillingClientFactory

class RuStoreBillingClientActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        open = this
        startActivity(Intent(this, PaylibNativeActivity::class.java))
    }

    override fun finish() {
        super.finish()
        RuStoreBillingClientFactory.answer(cancel = true)
    }

    companion object {
        /** The client's screen that the pay sheet answers for. */
        var open: Activity? = null
    }
}

class PaylibNativeActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        RuStoreBillingClientFactory.answer()
        finish()
        RuStoreBillingClientActivity.open?.finish()
    }
}
