package ru.rustore.sdk.core.exception;

/**
 * Stand-in for the RuStore SDK's "store app not installed" error.
 */
public class RuStoreNotInstalledException extends RuStoreException {
  public RuStoreNotInstalledException() {
    super("RuStore is not installed");
  }
}
