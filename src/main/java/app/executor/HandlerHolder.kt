/*
 * Provides Handlers for background HandlerThreads, one per HandlerKind, plus one for the main
 * looper. createHandler caches each kind's handler; jniHandler and mainHandler create theirs on
 * first access.
 */
package app.executor

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import Logs.Log2 as SdkLog
import java.util.Collections
import java.util.HashMap

object HandlerHolder {
    enum class HandlerKind {
        BeaconReportHandler,
        DefaultReportHandler,
        JniReportHandler,
        LogWriteDBHandler
    }

    var beaconHandler: Handler? = null
    var handler: Handler? = null
    var jniReportHandler: Handler? = null
    @JvmField
    var logWriteHandler: Handler? = null

    @Volatile
    var mainLooperHandler: Handler? = null

    val lock = Any()
    var handlersByKind: MutableMap<HandlerKind, Handler> =
        Collections.synchronizedMap(HashMap())

    /**
     * The synchronized getter serialises creation, and once set the field is reused; a null from
     * createHandler makes the !! throw NullPointerException.
     */
    @get:Synchronized
    val jniHandler: Handler
        get() {
            if (jniReportHandler == null) {
                jniReportHandler = createHandler(HandlerKind.JniReportHandler)
            }
            return jniReportHandler!!
        }

    @JvmName("obtainJniHandler")
    fun getJniHandler() = jniHandler


    val mainHandler: Handler
        get() {
            // Double-checked locking on lock; the @Volatile field lets readers outside the lock
            // see the fully assigned handler.
            if (mainLooperHandler == null) {
                synchronized(lock) {
                    if (mainLooperHandler == null) {
                        mainLooperHandler = Handler(Looper.getMainLooper())
                    }
                }
            }
            return mainLooperHandler!!
        }

    @JvmName("obtainMainHandler")
    fun getMainHandler() = mainHandler

    @JvmStatic
    fun createHandler(kind: HandlerKind): Handler? {
        // A kind already in the map returns its existing handler instead of starting another
        // thread.
        if (handlersByKind.containsKey(kind)) {
            return handlersByKind[kind]
        }
        try {
            val thread = HandlerThread(kind.name)
            thread.start()
            // Blocks until the new thread has prepared its looper; null means the thread is no
            // longer alive.
            val looper = thread.looper
            if (looper != null) {
                val handler = Handler(looper)
                handlersByKind[kind] = handler
                return handler
            }
            // no looper available: stop the thread again
            thread.quit()
            return null
        } catch (e: StackOverflowError) {
            SdkLog.logger.warn(e.message, e)
            return null
        }
    }

}
