/*
 * A process-wide instance through Holder; its plain fields start as null and 0, with no locking.
 */
package app.session;

import java.util.Map;

/**
 * The page params carried across from an H5 page, with the stop type that came with them.
 */
public final class PageSession {
    public Map<String, Object> params;
    public int stopType;

    public static final class Holder {
        public static final PageSession instance = new PageSession();
    }
}
