/*
 * Shared singleton error with a fixed message for a failed order transfer.
 */
package ru.jalnotro.sdk.exception

public object OrderTransferException : RuntimeException("Order transfer failed")
