/*
 * Implementations return the offset whose maximum a Session keeps.
 */
package app.scroll;

import android.view.View;

/**
 * Reads how far a view has been scrolled.
 */
public interface ScrollReader {
    int readOffset(View v);
}
