/*
 * Unchecked error with a fixed message for use of a closed object.
 */
package ru.jalnotro.sdk.exception

public class UsingClosedObjectException : RuntimeException(
    "Object is closed and is not available anymore"
)
