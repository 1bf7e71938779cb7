/*
 * Tracks whether the app process is in the foreground and tells registered listeners when that
 * changes. register adds per-activity callbacks, which count started activities and call
 * TDDiag.syncConfig(false) on create and pause. It also posts a process-level observer onto the
 * main handler. That observer flips inForeground on ON_START and ON_STOP, notifies the matching
 * listener list, and then syncs config. isBackground is derived from inForeground, so it reads
 * true until the first ON_START arrives.
 */
package com.renrinex.android.asdk.core.manager

import android.app.Activity
import android.app.Application
import android.os.Bundle
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import app.executor.HandlerHolder
import com.tencent.tddiag.TDDiag
import com.renrinex.android.asdk.core.log.LoggerFactory

object ASDKAppLifecycleManager {
    val logger = LoggerFactory.getLogger("ASDKAppLifecycleManagerLog")

    /**
     * Starts false, so isBackground is true before the process observer sees its first start
     * event.
     */
    private var inForeground: Boolean = false
    /**
     * Rises on each activity start and falls on each stop, so two starts and one stop leave 1; the
     * value is only logged.
     */
    private var activityStartCount: Int = 0

    /**
     * Notified on ON_STOP; callers add to this list directly, and nothing here prevents
     * duplicates.
     */
    val backgroundListeners: MutableList<BackgroundListener> = ArrayList()
    /**
     * Notified on ON_START; filled only through addForegroundListener, which skips duplicates.
     */
    private val foregroundListeners = ArrayList<BackgroundListener>()

    private val activityLifecycleCallbacks : Application.ActivityLifecycleCallbacks = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            logger.info("===onActivityCreated======${activity}")

            TDDiag.syncConfig(false)
        }

        override fun onActivityDestroyed(activity: Activity) {
            logger.info("===onActivityDestroyed======${activity}")
        }

        override fun onActivityPaused(activity: Activity) {
            logger.info("===onActivityPaused======${activity}")
            TDDiag.syncConfig(false)
        }

        override fun onActivityResumed(activity: Activity) {
        }

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
            logger.info("===onActivitySaveInstanceState======${activity}")
        }

        override fun onActivityStarted(activity: Activity) {
            activityStartCount++

            logger.info("===onActivityStarted======${activity}, numStarted:${activityStartCount}")
        }

        override fun onActivityStopped(activity: Activity) {
            activityStartCount--

            logger.info("===onActivityStopped======${activity}, numStarted:${activityStartCount}")
        }
    }

    // Watches whole-process start/stop to track foreground and background transitions.
    private fun registerProcessObserver() {
        ProcessLifecycleOwner.get().lifecycle.addObserver(object : LifecycleObserver {
            @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
            fun onAppBackgrounded() {
                logger.info("AppState : App进入后台")

                // Set before notifying, so listeners that read isBackground during the callback
                // see the new state.
                inForeground = false
                logger.info("setAppOut, IsBackground: {}", isBackground)
                if (!backgroundListeners.isEmpty()) {
                    logger.info("enter background")
                    for (callBack in backgroundListeners) {
                        callBack.onBackgroundChanged(isBackground)
                    }
                    // Runs only when at least one background listener is registered.
                    TDDiag.syncConfig(false)
                }
            }

            @OnLifecycleEvent(Lifecycle.Event.ON_START)
            fun onAppForegrounded() {
                logger.info("AppState : App回到前台")

                inForeground = true

                logger.info("setAppIn, IsBackground: {}", isBackground)

                if (!foregroundListeners.isEmpty()) {
                    logger.info("enter foreground")
                    for (callBack in foregroundListeners) {
                        callBack.onBackgroundChanged(isBackground)
                    }
                    // Sync with true happens only when foreground listeners exist.
                    TDDiag.syncConfig(true)
                }
            }
        })
    }

    fun register(app: Application) {
        logger.info("===register---ASDKAppLifecycleManager-======")
        app.registerActivityLifecycleCallbacks(activityLifecycleCallbacks)

        // Posting defers the observer registration to the main thread, where Lifecycle observers
        // must be added.
        HandlerHolder.getMainHandler().post {
            registerProcessObserver()
        }
    }

    val isBackground: Boolean
        get() = !this.inForeground

    fun addForegroundListener(callBack: BackgroundListener) {
        logger.info("addInListener callback len: {}. addIsBackgroundListen {}", foregroundListeners.size, callBack)
        // Duplicates are found with contains, which uses equals, so adding the same listener twice
        // has no effect.
        if (foregroundListeners.contains(callBack)) {
            return
        }
        foregroundListeners.add(callBack)
    }

    /**
     * Declared as a fun interface so callers can pass a lambda.
     */
    fun interface BackgroundListener {
        fun onBackgroundChanged(isBackground: Boolean)
    }
}
