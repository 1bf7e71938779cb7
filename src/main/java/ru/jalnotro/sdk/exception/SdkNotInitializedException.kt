/*
 * Unchecked error with a fixed message asking for an init call first.
 */
package ru.jalnotro.sdk.exception

public class SdkNotInitializedException : RuntimeException(
    "None of \"init\" methods was called. Please ensure to call it before getting an instance."
)
