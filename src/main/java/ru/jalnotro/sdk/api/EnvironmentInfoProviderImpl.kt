/*
 * Supplies a fixed environment name, version and version code; only isDebug depends on options,
 * and it is true for every environment except RELEASE.
 */
package ru.jalnotro.sdk.api

import ru.jalnotro.sdk.model.SdkApiEnvironment
import ru.jalnotro.sdk.model.SdkApiOptions

internal class EnvironmentInfoProviderImpl(
    private val options: SdkApiOptions
) : EnvironmentInfoProvider {

    override val environmentName: String
        get() = "prod"

    override val versionCode: Int
        get() = 80001

    override val version: String
        get() = "0.8.0"

    override val isDebug: Boolean
        get() = options.environment != SdkApiEnvironment.RELEASE

}
