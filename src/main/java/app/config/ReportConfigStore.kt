/*
 * Subscribes to remote config keys through RainbowConfigUtils and stores each delivered value in
 * the app_asdk_sp preferences file. registerListeners only wires up callbacks, and the companion
 * save methods do the writes with commit. Only the three-key report config also calls
 * BeaconHttpAdapter.refreshConfig after writing.
 */
package app.config

import android.annotation.SuppressLint
import android.content.Context
import app.report.BeaconHttpAdapter

class ReportConfigStore {

    /**
     * Each listener keeps the given context until its config arrives, and stores the value under
     * the same name it was requested with.
     */
    fun registerListeners(context: Context) {
        RainbowConfigUtils.requestSingleConfig("logReportSampleBeacon", SingleValueListener { value ->
            saveLogReportSampleBeacon(context, value)
        });

        RainbowConfigUtils.requestSingleConfig("report_beacon_type", SingleValueListener { value ->
           saveReportBeaconType(context, value)
        })

        RainbowConfigUtils.requestConfigs(arrayOf("needReportKey", "reportSampleEvents", "reportSampleRate"), listener = ConfigValuesListener {
            saveNeedReportConfig(context, it)

        })

    }

    companion object {

        /**
         * commit writes synchronously on the calling thread and its boolean result is ignored; the
         * lint check against this use is suppressed.
         */
        @SuppressLint("ApplySharedPref")
        fun saveLogReportSampleBeacon(context: Context, value: String) {
            val sp = context.getSharedPreferences("app_asdk_sp", Context.MODE_PRIVATE)
            val edit = sp.edit()
            edit.putString("logReportSampleBeacon", value)
            edit.commit()

        }

        @SuppressLint("ApplySharedPref")
        fun saveReportBeaconType(context: Context, value: String) {
            val sp = context.getSharedPreferences("app_asdk_sp", Context.MODE_PRIVATE)
            val edit = sp.edit()
            edit.putString("report_beacon_type", value)
            edit.commit()
        }

        /**
         * A key absent from config gives null, and putString with null removes that key, so an
         * older stored value is dropped rather than kept.
         */
        @SuppressLint("ApplySharedPref")
        fun saveNeedReportConfig(context: Context, config: Map<String, String>) {

            val sp = context.getSharedPreferences("app_asdk_sp", Context.MODE_PRIVATE)
            val edit = sp.edit()
            edit.putString("needReportKey", config["needReportKey"])
            edit.commit()

            // Each key gets its own editor and commit, so the three writes are separate, and
            // refreshConfig runs only after all three commits have returned.
            val sp2 = context.getSharedPreferences("app_asdk_sp", Context.MODE_PRIVATE)
            val edit2 = sp2.edit()
            edit2.putString("reportSampleEvents", config["reportSampleEvents"])
            edit2.commit()

            val sp3 = context.getSharedPreferences("app_asdk_sp", Context.MODE_PRIVATE)
            val edit3 = sp3.edit()
            edit3.putString("reportSampleRate", config["reportSampleRate"])
            edit3.commit()

            //配置更改，直接刷新
            BeaconHttpAdapter.refreshConfig()
        }

    }
}
