/*
 * Unchecked error with a fixed message for an unidentified authorization failure.
 */
package ru.jalnotro.sdk.exception

public class UnknownAuthorizationException : RuntimeException("Unknown error during authorization")
