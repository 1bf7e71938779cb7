/*
 * Int constants labelling a verification as default, not sent, or sent.
 */
package com.renrinex.android.asdk.core.net.entity

internal object VerifyStatus {
    const val Default = 0
    const val NOT_SENT = 1
    const val SENT = 2

}
