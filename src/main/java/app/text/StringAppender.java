/*
 * Appends a prefix and a character, returning the builder's entire contents.
 */
package app.text;

public final class StringAppender {
    public static String appendChar(StringBuilder builder, String prefix, char suffix) {
        return builder.append(prefix).append(suffix).toString();
    }
}
