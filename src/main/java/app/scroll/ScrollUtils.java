/*
 * Finds the scroll container around a view by walking up the parent chain.
 */
package app.scroll;

import android.view.View;
import android.widget.AbsListView;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;

import androidx.recyclerview.widget.RecyclerView;

public final class ScrollUtils {
    /**
     * The nearest scroll container holding the view, the view itself included; null when it is in
     * none.
     */
    public static ScrollInfo getScrollInfo(View view) {
        Object current = view;
        // Stops when the parent is not a View, such as the view root at the top, or null.
        while (current instanceof View) {
            // The nearest match wins, e.g. a button in a RecyclerView row returns the
            // RecyclerView.
            if (current instanceof ScrollView || current instanceof HorizontalScrollView
                    || current instanceof AbsListView || current instanceof RecyclerView) {
                return new ScrollInfo((View) current);
            }
            current = ((View) current).getParent();
        }
        return null;
    }
}
