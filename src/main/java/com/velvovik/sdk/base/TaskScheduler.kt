/*
 * Shared threads for the SDK: a four-thread executor for blocking work, a manager handler on its
 * own started thread, and one main-looper handler exposed under four names. postDelayed targets
 * the main looper, while schedule targets the manager thread.
 */
package com.velvovik.sdk.base

import android.os.HandlerThread
import android.os.Looper
import androidx.loader.content.j_2
import com.velvovik.internal.impl.HandlerThreadFactory
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

typealias Dispatcher = TaskScheduler
typealias PendingTask = CancellableTask

interface CancellableTask : Runnable {
    fun cancel()
    fun attachHandler(handler: j_2?)
    val isActive: Boolean
}

object TaskScheduler {
    @JvmField
    val executor = ThreadPoolExecutor(4, 4, 30, TimeUnit.SECONDS, LinkedBlockingQueue(), HandlerThreadFactory())
        .apply { allowCoreThreadTimeOut(true) }

    // Background thread that serialises manager work (ManagerTask kinds 2-19).
    @JvmField
    val handler = j_2(HandlerThread("CASManager").apply { start() }.looper)

    @JvmField
    val uiHandler = j_2(Looper.getMainLooper())
    @JvmField
    val dispatcher = uiHandler
    @JvmField
    val mainHandler = uiHandler
    @JvmField
    val mainThread = uiHandler

    @JvmStatic
    fun execute(task: Runnable) = executor.execute(task)

    @JvmStatic
    fun postDelayed(delayMs: Long, task: Runnable) {
        uiHandler.postDelayed(task, delayMs)
    }

    @JvmStatic
    fun schedule(delayMs: Int, task: Runnable) {
        (task as? CancellableTask)?.attachHandler(handler)
        handler.post(delayMs, task)
    }
}
