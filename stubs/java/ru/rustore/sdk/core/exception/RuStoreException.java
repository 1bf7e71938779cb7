package ru.rustore.sdk.core.exception;

/**
 * Stand-in for the RuStore SDK's base exception (billing client; not rebuilt).
 */
public class RuStoreException extends RuntimeException {
  public RuStoreException(String message) {
    super(message);
  }
}
