/*
 * Stand-in for the outside device-id SDK that app.report.QimeiManager wraps (not part of this
 * project): random ids (the 36-character id, its short form, the risk and device ids) that last as
 * long as the process.
 */
package com.tencent.qimei

import java.util.UUID

object QimeiSdk {
    val qimei36: String by lazy { UUID.randomUUID().toString() }
    val qimei: String by lazy { qimei36.replace("-", "").take(16) }
    val riskSdId: String by lazy { UUID.randomUUID().toString() }
    val deviceId: String by lazy { UUID.randomUUID().toString() }
}
