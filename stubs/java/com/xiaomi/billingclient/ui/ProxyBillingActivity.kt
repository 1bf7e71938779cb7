/*
 * Stand-in for the pay page that Xiaomi's billing library opens when its service runs in another
 * process (the billing service is not rebuilt; its stand-in, f.a_2, runs in the app's process, so
 * BillingClient never starts this page).
 */
package com.xiaomi.billingclient.ui

import android.app.Activity

class ProxyBillingActivity : Activity()
