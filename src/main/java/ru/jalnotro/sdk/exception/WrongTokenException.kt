/*
 * Reported by the user id lookup when a stored token holds no id.
 */
package ru.jalnotro.sdk.exception

public class WrongTokenException : RuntimeException("Wrong token data")
