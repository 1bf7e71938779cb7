package app.scroll;

import android.view.ViewTreeObserver;

public final class ScrollChangedListener implements ViewTreeObserver.OnScrollChangedListener {
    public final ScrollTracker.ScrollCallback callback;

    public ScrollChangedListener(ScrollTracker.ScrollCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void onScrollChanged() {
        // the callback is always the handler created by a monitor session
        ScrollMonitor.Session.handleScroll(((ScrollMonitor.Session.SessionCallback) callback).session);
    }
}
