/*
 * Id-only page reference, the type of SessionRegistry's current page.
 */
package app.scroll;

/**
 * Points at a page by its id.
 */
public final class PageRef {
    public String pageId;
}
