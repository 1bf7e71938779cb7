/*
 * Helpers over a page's parent chain: building its id path and copying its params into a map.
 */
package app.scroll;

import java.util.Map;

import app.pageinfo.PageIds;
import app.pageinfo.PageInfo;

public final class PageTracker {
    /** Page ids from the outermost page down to this one, joined by '/'. */
    public static String getPath(PageInfo pageInfo) {
        StringBuilder path = new StringBuilder();
        for (PageInfo page = pageInfo; page != null; page = page.parent) {
            // Walks from child to root, prepending each id: page c under b under a gives "c", then
            // "b/c", then "a/b/c"; a null id prints "null".
            path.insert(0, path.length() > 0 ? PageIds.getPageId(page) + "/" : PageIds.getPageId(page));
        }
        return path.toString();
    }

    /** Adds the page's own params to the map. */
    public static void attach(PageInfo pageInfo, Map<String, Object> map) {
        if (pageInfo != null && pageInfo.params != null) {
            // Keys already in the map are overwritten by the page's params.
            map.putAll(pageInfo.params);
        }
    }
}
