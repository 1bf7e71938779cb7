/*
 * Gives each thread its own SimpleDateFormat with millisecond precision, because one
 * SimpleDateFormat must not be shared across threads.
 */
package app.asdk;

import java.text.SimpleDateFormat;

public final class DateFormats {
    public static ThreadLocal<SimpleDateFormat> dateFormat = new ThreadLocal<SimpleDateFormat>() {
        @Override
        public final SimpleDateFormat initialValue() {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        }
    };
}
