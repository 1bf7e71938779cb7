/*
 * Reports the environment name, the version code and name, and whether the build is debug.
 */
package ru.jalnotro.sdk.api

internal interface EnvironmentInfoProvider {
    val environmentName: String
    val versionCode: Int
    val version: String
    val isDebug: Boolean
}
