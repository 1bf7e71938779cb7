/*
 * Loads the native library asdkcore once, when the object is first used, and exposes its signing,
 * context setup and request/response encoding functions as external calls with no Kotlin body.
 */
package com.renrinex.android.asdk.core

import android.content.Context

internal object NetCore {

    @JvmField val instance = this

    init {
        System.loadLibrary("asdkcore")
    }

    external fun initContext(context: Context, appId: String, userId: String): String?

    external fun sign(data: ByteArray,key:String): ByteArray?

    external fun getInitGZipRequestString(data: ByteArray,key:ByteArray): String?

    external fun getGZipRequestString(data: ByteArray,key:ByteArray): String?

    external fun getInitGZipResponseString(data: String,key:String): String

    external fun getGZipResponseString(data: String,key:String): String

}
