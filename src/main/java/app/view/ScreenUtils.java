/*
 * Two view-rectangle helpers: bounds on screen, and the visible part in window coordinates.
 */
package app.view;

import android.graphics.Rect;
import android.view.View;

public final class ScreenUtils {
    /** The view's bounds on screen. */
    public static Rect getViewRectOnScreen(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        // Origin plus size: a view at (10, 20) that is 100 by 50 gives (10, 20, 110, 70).
        return new Rect(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
    }

    /** The visible part of the view in window coordinates; empty when none shows. */
    public static Rect getViewVisibleRect(View view) {
        Rect rect = new Rect();
        // false means nothing shows, and the rect is then reset to empty.
        if (!view.getGlobalVisibleRect(rect)) {
            rect.setEmpty();
        }
        return rect;
    }
}
