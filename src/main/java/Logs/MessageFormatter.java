/*
 * Fills placeholders from left to right and returns the text, with any unused trailing Throwable
 * split off, as a LogTuple.
 */
package Logs;

/**
 * Replaces each "{}" of a pattern by the next argument; an argument left over that is a
 * Throwable becomes the tuple's throwable. "\{}" stays as a literal "{}".
 */
public final class MessageFormatter {
  private MessageFormatter() {
  }

  public static LogTuple format(String pattern, Object[] args) {
    // A null pattern or null args returns the pattern unchanged, with no throwable.
    if (pattern == null || args == null) {
      return new LogTuple(pattern, null);
    }
    StringBuilder sb = new StringBuilder(pattern.length() + 16);
    int from = 0;
    int used = 0;
    // Stops when the arguments run out or no "{}" is left, so extra placeholders stay literal. For
    // example, "a{}b{}" with the single argument x gives "axb{}".
    while (used < args.length) {
      int at = pattern.indexOf("{}", from);
      if (at < 0) {
        break;
      }
      if (at > 0 && pattern.charAt(at - 1) == '\\') {
        // An escaped placeholder drops its backslash and uses no argument.
        sb.append(pattern, from, at - 1).append("{}");
      } else {
        sb.append(pattern, from, at).append(args[used++]);
      }
      from = at + 2;
    }
    sb.append(pattern.substring(from));
    Object last = args.length > 0 ? args[args.length - 1] : null;
    // The last argument counts as the throwable only if some argument was left unused. For
    // example, "x {}" with args [e], where e is a Throwable, puts e's text into the message and
    // leaves throwable null.
    Throwable t = used < args.length && last instanceof Throwable ? (Throwable) last : null;
    return new LogTuple(sb.toString(), t);
  }
}
