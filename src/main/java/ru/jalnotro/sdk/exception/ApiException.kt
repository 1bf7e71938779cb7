package ru.jalnotro.sdk.exception

/**
 * A non-2xx answer of the billing API; the message is the error body.
 */
public class ApiException(message: String) : RuntimeException(message)
