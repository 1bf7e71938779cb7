/*
 * Wraps the callback an activity's window has now. Every Window.Callback call is delegated to that
 * callback, and the first gain of focus also runs onShown.
 */
package app.activity.window

import android.app.Activity
import android.view.Window

/**
 * Stands in front of an activity's window callback and passes every call on; [onShown] runs once,
 * the first time the window gains focus (the page is shown).
 */
class WindowCallbackWrapper private constructor(
    private val base: Window.Callback,
    private val onShown: () -> Unit,
) : Window.Callback by base {
    private var shown = false

    /**
     * Only reads the window's current callback. The caller still has to set the wrapper on the
     * window before focus changes reach it.
     */
    constructor(activity: Activity, onShown: () -> Unit) : this(activity.window.callback, onShown)

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        // The base handles the focus change first, and onShown runs after it.
        base.onWindowFocusChanged(hasFocus)
        if (hasFocus && !shown) {
            shown = true
            onShown()
        }
    }
}
