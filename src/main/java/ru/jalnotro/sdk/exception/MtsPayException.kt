/*
 * Unchecked error whose message is supplied by whoever throws it.
 */
package ru.jalnotro.sdk.exception

public class MtsPayException(message: String) : RuntimeException(message)
