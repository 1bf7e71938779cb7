/*
 * Holds a process-wide map from string keys to per-page counters and times.
 */
package lorvito;

import androidx.collection.ArrayMap;

import java.util.Map;

public final class PageRegistry {

    public static Map<String, PageEntry> entries;

    static {
        // ArrayMap is not synchronized, so callers on different threads must coordinate their
        // access themselves.
        entries = new ArrayMap<>();
    }

    public static final class PageEntry {
        public int count = 0;

        public long firstTime = 0L;

        /**
         * Starts at -1, unlike firstTime, which starts at 0.
         */
        public long lastTime = -1;
    }

}
