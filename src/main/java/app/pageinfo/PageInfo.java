/*
 * Pages form a chain through parent; following it reaches the outermost page.
 */
package app.pageinfo;

import java.util.Map;

/**
 * A page: its id, its own params and the page that contains it.
 */
public final class PageInfo {
    public String pageId;
    public Map<String, Object> params;
    public PageInfo parent;
}
