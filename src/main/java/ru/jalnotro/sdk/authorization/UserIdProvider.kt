/*
 * Gets the user id through a callback; the returned Cancellable stops that request.
 */
package ru.jalnotro.sdk.authorization

import ru.jalnotro.sdk.api.Cancellable
import ru.jalnotro.sdk.model.SdkRequestResult

internal interface UserIdProvider {
    fun getUserId(callback: (SdkRequestResult<String>) -> Unit): Cancellable
}
