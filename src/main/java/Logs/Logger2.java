/*
 * Declares SLF4J-style level checks and, for each level, overloads for a plain message, one or two
 * arguments, varargs and a trailing Throwable.
 */
package Logs;

/**
 * The SDK's logger type, returned by LoggerFactory.getLogger (SLF4J-style calls).
 */
public interface Logger2 {
  String getName();

  boolean isDebugEnabled();

  boolean isInfoEnabled();

  boolean isWarnEnabled();

  boolean isErrorEnabled();

  void debug(String msg);

  void debug(String msg, Object arg1);

  void debug(String msg, Object arg1, Object arg2);

  /**
   * When the only extra argument is a Throwable, Java picks the Throwable overload over the Object
   * one because it is more specific.
   */
  void debug(String msg, Object... arguments);

  void debug(String msg, Throwable t);

  void info(String msg);

  void info(String format, Object arg);

  void info(String format, Object arg, Object arg1);

  void info(String msg, Object... argArray);

  void info(String msg, Throwable t);

  void warn(String msg);

  void warn(String msg, Object arg1);

  void warn(String msg, Object arg1, Object arg2);

  void warn(String msg, Object... arguments);

  void warn(String msg, Throwable t);

  void error(String msg);

  void error(String msg, Object arg1);

  void error(String msg, Object arg1, Object arg2);

  void error(String msg, Object... arguments);

  void error(String msg, Throwable t);
}
