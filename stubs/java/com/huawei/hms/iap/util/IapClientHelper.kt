/*
 * Stand-in for Huawei IAP's result helper (the billing service is not rebuilt): the sign-in page's
 * answer, 0 once the user is signed in (Iap.envCode is 0), else the status that stopped the check.
 */
package com.huawei.hms.iap.util

import android.content.Intent
import com.huawei.hms.iap.Iap

object IapClientHelper {
    /**
     * The intent is ignored here, unlike Huawei IAP, which reads the result code from the returned
     * intent.
     */
    fun parseRespCodeFromIntent(intent: Intent): Int = Iap.envCode
}
