/*
 * The single shared holder of the current page; volatile, so writes show across threads.
 */
package app.scroll;

/**
 * The page the current session is on.
 */
public final class SessionRegistry {
    public volatile PageRef current;

    public static final class Holder {
        public static final SessionRegistry instance = new SessionRegistry();
    }
}
