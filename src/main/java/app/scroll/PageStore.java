/*
 * A process-wide page map reached through Holder.instance; the concurrent map takes reads and
 * writes from any thread.
 */
package app.scroll;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Pages by page id.
 */
public final class PageStore {
    public final Map<String, PageRecord> pages = new ConcurrentHashMap<>();

    public final PageRecord getPage(String pageId) {
        // ConcurrentHashMap rejects null keys, so a null id returns null before the lookup.
        return pageId == null ? null : pages.get(pageId);
    }

    public static final class Holder {
        public static final PageStore instance = new PageStore();
    }
}
