/*
 * Passes each log callback's level, tag and message unchanged to native code through onASDKLog;
 * @Keep stops shrinking from removing or renaming it.
 */
package com.renrinex.android.asdk.core.jni

import androidx.annotation.Keep
import com.renrinex.android.asdk.core.log.LoggedCallBack

@Keep
object JNILogCallback: LoggedCallBack {
    override fun onCallBack(levelPriority: Int, tag: String?, message: String?) {
        onASDKLog(levelPriority, tag, message)
    }

    private external fun onASDKLog(levelPriority: Int, tag: String?, message: String?)
}
