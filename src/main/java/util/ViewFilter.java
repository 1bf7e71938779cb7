/*
 * Tells whether a view sits in an activity by unwrapping the view's context.
 */
package util;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;

/**
 * Accepts views that belong to an activity.
 */
public final class ViewFilter {
  public static final ViewFilter INSTANCE = new ViewFilter();

  private ViewFilter() {
  }

  public boolean accepts(View view) {
    Context context = view.getContext();
    // Peels wrappers until it reaches an Activity or a non-wrapper: a theme wrapper around an
    // Activity passes, but the Application context does not.
    while (context instanceof ContextWrapper && !(context instanceof Activity)) {
      context = ((ContextWrapper) context).getBaseContext();
    }
    return context instanceof Activity;
  }
}
