/*
 * Per-view scroll sessions: on each scroll a session reads its view's offset and keeps the
 * maximum. It ends itself once the view is detached or collected.
 */
package app.scroll;

import android.view.View;

import java.lang.ref.WeakReference;

/**
 * Scroll sessions of tracked views.
 */
public final class ScrollMonitor {

    /**
     * One tracked view: the deepest offset its reader has seen, until the session ends.
     */
    public static final class Session {
        public final WeakReference<View> viewRef;
        public final ScrollReader reader;
        /**
         * Created with the session so the callback always points back at it; ActivityTracker
         * registers this callback with ScrollTracker.
         */
        public final SessionCallback callback = new SessionCallback(this);
        /**
         * -1 until the first read, so any real offset of 0 or more replaces it.
         */
        public int maxOffset = -1;
        public boolean ended;

        public Session(View view) {
            this.viewRef = new WeakReference<>(view);
            // The reader is chosen once, at construction, for this view.
            this.reader = ScrollTracker.findReader(view);
        }

        /**
         * A scroll after the view has left its window (or was collected) ends the session and lets
         * the view be tracked again; later scrolls are ignored.
         */
        public static void handleScroll(Session session) {
            if (session.ended) {
                return;
            }
            View view = session.viewRef.get();
            // Detached and collected views both end the session, but only a live view can be
            // removed from the tracked set.
            if (view == null || !view.isAttachedToWindow()) {
                session.ended = true;
                if (view != null) {
                    ScrollTracker.trackedViews.remove(view);
                }
                return;
            }
            // Offsets read as 40, 120, then 80 leave maxOffset at 120.
            session.maxOffset = Math.max(session.maxOffset, session.reader.readOffset(view));
        }

        public static final class SessionCallback implements ScrollTracker.ScrollCallback {
            public final Session session;

            public SessionCallback(Session session) {
                this.session = session;
            }
        }
    }
}
