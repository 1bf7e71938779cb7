/*
 * Callback pair that receives either a value of type T or the error.
 */
package com.renrinex.android.asdk.base

public interface ValueGetListener<T> : ASDKPublic {
    public fun onSucceed(value: T)

    public fun onFailed(error: Throwable)
}
