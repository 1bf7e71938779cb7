/*
 * Unchecked error with a fixed message requiring a call from the main process.
 */
package ru.jalnotro.sdk.exception

public class MustCallAtMainProcessException : RuntimeException(
    "This method must be called at the main process only"
)
