/*
 * Unchecked error with a fixed message for an unidentified payment failure.
 */
package ru.jalnotro.sdk.exception

public class UnknownPaymentException : RuntimeException("Unknown error during payment")
