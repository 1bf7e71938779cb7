/*
 * All four methods give the same result: a new StringBuilder that starts with the prefix.
 */
package util;

/**
 * Starts a log message builder with a prefix (callers use build, newBuilder, create and start
 * alike).
 */
public final class LogMessageBuilder {
  private LogMessageBuilder() {
  }

  /**
   * Each call makes a fresh builder; a null prefix makes the StringBuilder constructor throw
   * NullPointerException.
   */
  public static StringBuilder build(String prefix) {
    return new StringBuilder(prefix);
  }

  public static StringBuilder newBuilder(String prefix) {
    return build(prefix);
  }

  public static StringBuilder create(String prefix) {
    return build(prefix);
  }

  public static StringBuilder start(String prefix) {
    return build(prefix);
  }
}
