/*
 * Keeps weak per-context sets of views, so entries disappear once views or contexts are collected,
 * and logs each registration. contextOf resolves the root view's context for an owner view,
 * returning null when the owner is null or a View anchor fails the filter.
 */
package app.scroll;

import android.content.Context;
import android.view.View;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import Logs.Log2;
import util.LogMessageBuilder;
import util.ViewFilter;

public final class ViewRegistry {
    public static final String logTag
            = LogMessageBuilder.create("page.").append("oo0\u3007OO\u3007O8").toString();

    public Set<View> sharedViews = Collections
            .synchronizedSet(Collections.newSetFromMap(new WeakHashMap<View, Boolean>()));
    public WeakHashMap<Context, Set<View>> viewsByContext = new WeakHashMap<>();

    public final Context contextOf(Object anchor, View owner) {
        boolean contextCompatible = !(anchor instanceof View) || ViewFilter.INSTANCE.accepts((View) anchor);

        // A non-View anchor skips the filter, so in that case only a null owner gives null.
        return contextCompatible && owner != null ? owner.getRootView().getContext() : null;
    }

    public final void register(View view, Context context) {
        Set<View> contextViews = viewsByContext.get(context);
        if (contextViews == null) {
            viewsByContext.put(context, contextViews = Collections.newSetFromMap(new WeakHashMap<View, Boolean>()));
        }
        contextViews.add(view);
        Log2.log(logTag, "view = " + view + ", context = " + context);
    }
}
