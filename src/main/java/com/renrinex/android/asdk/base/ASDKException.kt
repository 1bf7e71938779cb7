/*
 * Base SDK exception; the one-argument constructor passes a null cause.
 */
package com.renrinex.android.asdk.base

open class ASDKException : Exception {

    constructor(message: String?): this(message, null)
    constructor(message: String?, cause: Throwable?): super(message, cause)
}
