/*
 * Maps views to element ids and walks up a view's parents to build its id chain from the inside
 * out. It also keeps a weak reference to one scroll view.
 */
package app.element;

import android.view.View;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Element ids of views, their chains, and the scroll view of the element last built.
 */
public final class ElementUtils {
    /** Element ids keyed weakly by view. */
    public static final Map<View, String> elementIds = new WeakHashMap<>();

    /**
     * Held weakly, so the stored view can be collected, after which get() returns null.
     */
    public static WeakReference<View> scrollView = new WeakReference<>(null);

    public static String getElementId(View view) {
        return elementIds.get(view);
    }

    /**
     * Ids of the view's elements from the innermost outwards: the view itself when includeSelf,
     * then each ancestor that has an id.
     */
    public static List<String> getElementChain(View view, boolean includeSelf) {
        List<String> chain = new ArrayList<>();
        // Views without an id are skipped. The walk stops at the first parent that is not a View,
        // such as the view root. For example, with includeSelf, view b inside a parent with no id
        // inside grandparent a gives [b, a].
        Object current = includeSelf ? view : view.getParent();
        while (current instanceof View) {
            String id = getElementId((View) current);
            if (id != null) {
                chain.add(id);
            }
            current = ((View) current).getParent();
        }
        return chain;
    }

    public static void setScrollView(View view) {
        scrollView = new WeakReference<>(view);
    }
}
