/*
 * A weak reference, so holding the info does not keep the container view alive.
 */
package app.scroll;

import android.view.View;

import java.lang.ref.WeakReference;

/**
 * The scroll container that holds a view.
 */
public final class ScrollInfo {
    public final WeakReference<View> viewRef;

    public ScrollInfo(View view) {
        this.viewRef = new WeakReference<>(view);
    }
}
