/*
 * Pass-through getters: every read asks QimeiSdk again and nothing is cached. The id getters sit
 * on the instance, riskSdId and deviceId on the companion.
 */
package app.report

import com.tencent.qimei.QimeiSdk

/**
 * Hands on the device id of the outside device-id SDK.
 */
class QimeiManager private constructor() {

    val qimei36: String?
        get() = QimeiSdk.qimei36

    val qimei: String?
        get() = QimeiSdk.qimei

    companion object {
        private val instance = QimeiManager()

        @JvmStatic
        fun getInstance(): QimeiManager = instance

        val riskSdId: String
            get() = QimeiSdk.riskSdId

        val deviceId: String
            get() = QimeiSdk.deviceId
    }
}
