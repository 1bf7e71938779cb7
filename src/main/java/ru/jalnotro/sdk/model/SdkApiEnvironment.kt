/*
 * Chooses between the release and the debug API environment.
 */
package ru.jalnotro.sdk.model

enum class SdkApiEnvironment {
    RELEASE,
    DEBUG
}
