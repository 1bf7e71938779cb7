/*
 * Reported by the user id lookup when a fetched token yields no id.
 */
package ru.jalnotro.sdk.exception

public class AuthorizationNotReceivedException : RuntimeException(
    "Information about authorisation is not received yet. Please try again later!"
)
