/*
 * Stored by PageStore under the page id; pageInfo starts null.
 */
package app.scroll;

import app.pageinfo.PageInfo;

/**
 * What the page store keeps for a page.
 */
public final class PageRecord {
    public PageInfo pageInfo;
}
