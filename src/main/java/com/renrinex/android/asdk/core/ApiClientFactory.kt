/*
 * Builds a fresh ApiClient from ASDKManager.app on every invocation.
 */
package com.renrinex.android.asdk.core

import app.api.remote.ApiClient

internal val ApiClientFactory: () -> app.api.remote.ApiClient = { ApiClient(ASDKManager.app) }
