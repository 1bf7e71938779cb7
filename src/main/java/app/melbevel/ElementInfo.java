/*
 * Records one tracked view. It keeps the view's on-screen and visible rectangles, captured once
 * when constructed, plus an element id, a parent link and three report flags that
 * ElementInfoBuilder fills in.
 */
package app.melbevel;

import android.graphics.Rect;
import android.view.View;

import java.lang.ref.WeakReference;

import app.view.ScreenUtils;

public final class ElementInfo {
    /**
     * Weak, so this record does not keep a detached view alive; get() can later return null.
     */
    public final WeakReference<View> viewRef;

    public ElementInfo parent;
    public String elementId;
    public final Rect globalRect;
    public final Rect rect;

    public boolean clickReportEnabled;
    public boolean exposeReportEnabled;
    public boolean endExposeReportEnabled;

    public ElementInfo(View view) {
        this.viewRef = new WeakReference<>(view);
        this.rect = ScreenUtils.getViewRectOnScreen(view);
        this.globalRect = ScreenUtils.getViewVisibleRect(view);
    }
}
