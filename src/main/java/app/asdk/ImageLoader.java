/*
 * Starts a Glide image load into an ImageView, choosing the RequestManager from whatever lifecycle
 * owner the caller passes. That owner decides when Glide pauses or cancels the request. If no
 * match is found, or choosing one throws, the application context from ASDKManager is used, so a
 * load is always started. Each request gets a new ImageLoadListener.
 */
package app.asdk;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestOptions;
import com.renrinex.android.asdk.core.ASDKManager;

@SuppressWarnings("unchecked")
public abstract class ImageLoader {

    /**
     * Outcome callback that ImageLoadListener calls on the main thread.
     */
    public interface LoadCallback {
        void onSuccess();

        void onFailure();
    }

    /**
     * obj may be of any type, including null; a type that matches no branch falls through to the
     * application-context fallback.
     */
    public static <T> void load(T obj, Object url, final ImageView imageView, RequestOptions options) {
        RequestManager requestManager = null;
        try {
            // Fragments are used only while added to a host, so a detached fragment falls back to
            // the application context instead.
            if (obj instanceof Fragment && ((Fragment) obj).isAdded()) {
                requestManager = Glide.with((Fragment) obj);
            } else if (obj instanceof android.app.Fragment && ((android.app.Fragment) obj).isAdded()) {
                requestManager = Glide.with((android.app.Fragment) obj);
            } else if (obj instanceof FragmentActivity) {
                requestManager = Glide.with((FragmentActivity) obj);
            } else if (obj instanceof Activity) {
                requestManager = Glide.with((Activity) obj);
            } else if (obj instanceof View) {
                requestManager = Glide.with((View) obj);
            } else if (obj instanceof Context) {
                requestManager = Glide.with((Context) obj);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The finally block makes sure requestManager is non-null both after an exception and
            // when no branch matched.
            if (requestManager == null) {
                requestManager = Glide.with(ASDKManager.app);
            }
        }
        requestManager
                .load(url)
                .apply(options)
                .listener(new ImageLoadListener())
                .thumbnail((RequestBuilder) null)
                .into(imageView);
    }

}
