/*
 * Lets a component process or replace a bundle stored under a key.
 */
package app.bundle;

import android.os.Bundle;

/**
 * Handles a keyed bundle and returns the bundle to use.
 */
public interface BundleHandler {
    Bundle handle(String key, Bundle bundle);
}
