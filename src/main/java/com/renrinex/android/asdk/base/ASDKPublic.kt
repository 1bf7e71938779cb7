package com.renrinex.android.asdk.base

/**
 * Mark that it is used for public interface inside ASDK
 */
interface ASDKPublic
