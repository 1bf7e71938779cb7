/*
 * build and concat both return the first part followed by the second.
 */
package util;

/**
 * Joins two parts of a tag or name.
 */
public final class TagBuilder {
  private TagBuilder() {
  }

  public static String build(String prefix, String name) {
    // A null part becomes "null": build(null, "x") gives "nullx".
    return prefix + name;
  }

  public static String concat(String first, String second) {
    return build(first, second);
  }
}
