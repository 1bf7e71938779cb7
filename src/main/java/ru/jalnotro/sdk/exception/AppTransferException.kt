/*
 * Unchecked error with a fixed message for a failed app transfer.
 */
package ru.jalnotro.sdk.exception

public class AppTransferException : RuntimeException("App transfer failed")
