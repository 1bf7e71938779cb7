/*
 * Codes stored in the confirm_status column of each purchase row.
 */
package com.renrinex.android.asdk.core.database.model

object PurchaseConfirmStatus {
    const val NeedConfirm = 0
    const val Confirmed = 1
}
