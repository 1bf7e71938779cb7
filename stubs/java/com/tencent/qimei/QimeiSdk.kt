/*
 * Stand-in for the outside device-id SDK that app.report.QimeiManager wraps (not part of this
 * project): a random 36-character id that lasts as long as the process.
 */
package com.tencent.qimei

import java.util.UUID

object QimeiSdk {
    val qimei36: String by lazy { UUID.randomUUID().toString() }
}
