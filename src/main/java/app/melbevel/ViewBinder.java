/*
 * Constructing one calls ScreenUtils.getViewRectOnScreen for the given view.
 */
package app.melbevel;

import android.view.View;

import app.view.ScreenUtils;

public final class ViewBinder {
    public ViewBinder(Object obj, View view) {
        ScreenUtils.getViewRectOnScreen(view);
    }
}
