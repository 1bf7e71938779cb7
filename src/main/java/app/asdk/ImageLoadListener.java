/*
 * Glide request listener that passes load results to an ImageLoader.LoadCallback. Both outcomes
 * are reported on the main thread by posting to a Handler on the main Looper. Success goes through
 * a DrawableUpdater and failure through an inline Runnable.
 */
package app.asdk;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

public final class ImageLoadListener implements RequestListener {

    /**
     * Both handlers test this for null before posting anything.
     */
    public final ImageLoader.LoadCallback callback = null;

    @Override
    public final boolean onLoadFailed(GlideException e, Object model, Target target, boolean isFirstResource) {
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public final void run() {
                    callback.onFailure();
                }
            });
        }
        // Returning false lets Glide carry on with its own failure handling of the target, such as
        // an error placeholder.
        return false;
    }


    @Override
    public final boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
        Drawable drawable = (Drawable) resource;
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(new DrawableUpdater(this, drawable));
        }
        // Returning false lets Glide still set the drawable on the target; the callback only adds
        // a notification.
        return false;
    }

}
