package util;

/**
 * Starts a log message builder with a prefix (also imported from logging, app.text and text,
 * as build, newBuilder, create and start).
 */
public final class LogMessageBuilder {
  private LogMessageBuilder() {
  }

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
