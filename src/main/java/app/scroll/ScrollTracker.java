/*
 * Attaches scroll listeners to views at most once per view and picks a reader that turns a view's
 * state into a single progress number. track records the view in a weak set, then uses a
 * RecyclerView scroll listener for recyclers or a tree-observer scroll listener for every other
 * view; both route each scroll to the monitor session held by the callback. findReader matches a
 * view against the registered types and falls back to the bottom-edge reader.
 */
package app.scroll;

import android.view.View;
import android.widget.AbsListView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public final class ScrollTracker {

    /**
     * Weak keys let tracked views be garbage-collected without explicit removal; membership is
     * what stops a view from getting a second listener.
     */
    public static final Set<View> trackedViews =
            Collections.newSetFromMap(new WeakHashMap<View, Boolean>());

    /**
     * Keyed by base class; findReader tests with isInstance, so subclasses such as ListView match
     * the AbsListView entry.
     */
    public static final HashMap<Class<? extends View>, ScrollReader> readersByType = new HashMap<>();

    public interface ScrollCallback {
    }

    public static final class RecyclerReader implements ScrollReader {
        /**
         * Reused between calls; it grows only when the span count exceeds its length and never
         * shrinks.
         */
        public int[] cachedPositions;

        @Override
        public final int readOffset(View v) {
            RecyclerView.LayoutManager layoutManager = ((RecyclerView) v).getLayoutManager();
            if (layoutManager instanceof LinearLayoutManager) {
                return ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
            }

            if (layoutManager instanceof StaggeredGridLayoutManager) {
                StaggeredGridLayoutManager sgm = (StaggeredGridLayoutManager) layoutManager;
                int count = sgm.getSpanCount();

                // avoid allocation if cache is big enough
                if (cachedPositions == null || cachedPositions.length < count) {
                    cachedPositions = new int[count];
                }
                sgm.findLastVisibleItemPositions(cachedPositions);

                // Starting at -1 means that when no items are visible the result is -1; for
                // example, spans reporting 4, 7 and 5 give 7.
                int pos = -1;
                for (int i = 0; i < count; i++) {
                    pos = Math.max(pos, cachedPositions[i]);
                }
                return pos;
            }
            // Layout managers of other types report -1.
            return -1;
        }
    }

    public static final class AbsListReader implements ScrollReader {
        @Override
        public final int readOffset(View v) {
            return ((AbsListView) v).getLastVisiblePosition();
        }
    }

    public static final class BottomOffsetReader implements ScrollReader {
        @Override
        public final int readOffset(View v) {
            // Pixel position of the visible bottom edge; for example, scrollY 300 plus height 800
            // gives 1100.
            return v.getScrollY() + v.getHeight();
        }
    }

    static {

        readersByType.put(RecyclerView.class, new RecyclerReader());
        // ListView & GridView & their derivatives
        readersByType.put(AbsListView.class, new AbsListReader());
    }

    public static final BottomOffsetReader defaultReader = new BottomOffsetReader();

    public static void track(View v, final ScrollCallback callback) {
        if (v == null || trackedViews.contains(v)) {
            return;
        }

        trackedViews.add(v);

        if (v instanceof RecyclerView) {
            trackRecycler((RecyclerView) v, callback);
        } else {
            v.getViewTreeObserver()
                    .addOnScrollChangedListener(new ScrollChangedListener(callback));
        }
    }

    public static ScrollReader findReader(View v) {
        for (Map.Entry<Class<? extends View>, ScrollReader> e : readersByType.entrySet()) {
            if (e.getKey().isInstance(v)) {
                return e.getValue();
            }
        }
        return defaultReader;
    }

    public static void trackRecycler(RecyclerView rv, final ScrollCallback callback) {
        rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                ScrollMonitor.Session.handleScroll(((ScrollMonitor.Session.SessionCallback) callback).session);
            }
        });
    }
}
