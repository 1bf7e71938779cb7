/*
 * The message names the new login id in progress and the old id being closed.
 */
package com.renrinex.android.asdk.base

class IsLoggingInException(newLoginId: String, oldLoginId: String)
    : ASDKException("new login id:$newLoginId logging, close old id: $oldLoginId.")
