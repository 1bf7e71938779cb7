package com.tencent.qqlive.module.jsapi.api;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * Stand-in for the outside JS-API library's base class of a JS API object (the object whose
 * annotated public methods a page calls through jsbridge.JsBridge): the attached Activity and the
 * first-bind state that the bridge reads and sets. Its obfuscated member names are kept.
 */
public class O8u3007oO8u300788_2 {
    /** The Activity the API object is attached to, held weakly. */
    public WeakReference<Activity> O8〇oO8〇88;
    /** True until the bridge binds an Activity for the first time. */
    public boolean 〇Ooo = true;
    /** The first bound Activity, as a string. */
    public String 〇O8;

    /** Whether the attached Activity is still alive. */
    public boolean O8〇oO8〇88() {
        Activity activity = O8〇oO8〇88 == null ? null : O8〇oO8〇88.get();
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }
}
