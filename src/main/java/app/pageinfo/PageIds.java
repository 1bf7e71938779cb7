/*
 * A null page gives a null id instead of throwing.
 */
package app.pageinfo;

public final class PageIds {
    public static String getPageId(PageInfo pageInfo) {
        return pageInfo == null ? null : pageInfo.pageId;
    }
}
