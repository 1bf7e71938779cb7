/*
 * Decoded result carrying a numeric retcode; errmsg falls back to null when absent.
 */
package com.renrinex.android.asdk.core.net.entity

import kotlinx.serialization.Serializable

@Serializable
class VerifyRsp(val retcode: Int, val errmsg: String? = null)
