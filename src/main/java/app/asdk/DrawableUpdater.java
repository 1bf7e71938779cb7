/*
 * A Runnable posted to the main thread when Glide has a resource ready; it reports success to the
 * listener's callback.
 */
package app.asdk;

import android.graphics.drawable.Drawable;

public final class DrawableUpdater implements Runnable {
    public final ImageLoadListener listener;
    public final Drawable drawable;

    public DrawableUpdater(ImageLoadListener listener, Drawable drawable) {
        this.listener = listener;
        this.drawable = drawable;
    }

    @Override
    public final void run() {
        // Reads the callback when the Runnable runs on the main thread, not when it was posted.
        listener.callback.onSuccess();
    }
}
