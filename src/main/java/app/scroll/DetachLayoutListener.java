/*
 * Ties a global-layout listener's lifetime to a view's window attachment: when the view is
 * detached, the listener is removed from that view's tree observer.
 */
package app.scroll;

import android.view.View;
import android.view.ViewTreeObserver;

public final class DetachLayoutListener implements View.OnAttachStateChangeListener {
    public final View anchorView;
    public final ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    public DetachLayoutListener(View anchorView, ViewTreeObserver.OnGlobalLayoutListener layoutListener) {
        this.anchorView = anchorView;
        this.layoutListener = layoutListener;
    }

    /**
     * Attachment needs no handling; only detach triggers removal.
     */
    @Override
    public final void onViewAttachedToWindow(View v) {

    }

    @Override
    public final void onViewDetachedFromWindow(View v) {
        //noinspection deprecation
        anchorView.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
    }
}
