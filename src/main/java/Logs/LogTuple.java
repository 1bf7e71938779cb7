/*
 * Holds one formatted message and its throwable, which is null when the arguments ended without
 * one.
 */
package Logs;

/**
 * A formatted log message and the throwable found as its last argument, if any.
 */
public class LogTuple {
  public final String message;
  public final Throwable throwable;

  public LogTuple(String message, Throwable throwable) {
    this.message = message;
    this.throwable = throwable;
  }
}
