/*
 * Shared singleton error for a version entry missing from the manifest.
 */
package ru.jalnotro.sdk.exception

public object VersionNotFoundException : RuntimeException(
    "Marketbox version not found at the manifest file"
)
