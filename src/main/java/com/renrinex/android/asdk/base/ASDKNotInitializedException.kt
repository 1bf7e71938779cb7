/*
 * Thrown when the SDK is used before it is initialized; reason defaults to empty.
 */
package com.renrinex.android.asdk.base

class ASDKNotInitializedException(private val reason: String = "") 
    : ASDKException("ASDK not initialized. reason: $reason")
