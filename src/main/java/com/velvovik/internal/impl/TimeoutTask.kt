/*
 * Cancellable scheduled task working in one of two modes. Mode 0 holds a Runnable weakly, through
 * WeakWork, together with a handler, so cancel can remove the posted work. Mode 1 tracks a
 * RequestUnit weakly and calls its onRequestTimeout when run. Both modes drop their references
 * after running or cancelling, so the task never keeps its target alive.
 */
package com.velvovik.internal.impl

import androidx.loader.content.j_2

import com.velvovik.mediation.RequestUnit
import com.velvovik.sdk.base.CancellableTask
import com.velvovik.sdk.base.Dispatcher

import global.SdkState
import helpers.SdkHelpers
import refs.WeakWork

import java.lang.ref.WeakReference

import org.json.JSONException

open class TimeoutTask : CancellableTask {

    @JvmField
    val mode: Int
    @JvmField
    var handler: j_2? = null
    @JvmField
    var target: Any? = null

    /**
     * The no-argument form is the request-timeout mode.
     */
    constructor() {
        mode = 1
    }

    constructor(work: Runnable, handler: j_2?) {
        mode = 0
        this.handler = handler
        this.target = WeakWork(WeakReference(work))
    }

    @Throws(JSONException::class)
    open fun startRequest(unit: RequestUnit) {
        // Cancelling first clears any earlier unit and handler before a new request starts.
        cancel()

        target = WeakReference(unit)

        unit.beginRequest()

        // Scheduling is skipped if target was cleared during beginRequest. The delay is a fifth of
        // the request timeout, so 10000 gives 2000.
        if (target != null) {
            Dispatcher.schedule(
                SdkHelpers.requestTimeout(SdkState.settings) / 5,
                this
            )
        }
    }

    /**
     * True when no unit is tracked or the tracked unit has been collected, not only on an exact
     * match.
     */
    open fun isCurrentUnit(unit: RequestUnit): Boolean {
        val reference = target as WeakReference<*>?
        val current = reference?.get() as RequestUnit?
        return current == null || current == unit
    }

    override fun cancel() {
        when (mode) {
            0 -> {
                // In mode 0 target is always a WeakWork, so this cast holds.
                val target = target as WeakWork
                (target.workRef?.get() as Runnable?)?.let {
                    handler?.removeCallbacks(it)
                    target.workRef = null
                }
                handler = null
            }

            else -> {
                target = null
                handler?.removeCallbacks(this)
                handler = null
            }
        }
    }

    override fun attachHandler(newHandler: j_2?) {
        when (mode) {
            0 -> handler = newHandler
            else -> handler = newHandler
        }
    }

    /**
     * Mode 0 needs both a live work reference and a handler; mode 1 needs only a live unit.
     */
    override val isActive: Boolean
        get() {
            return when (mode) {
                0 -> {
                    (target as WeakWork).workRef?.get() != null
                            && handler != null
                }

                else -> {
                    (target as WeakReference<*>?)?.get() != null
                }
            }
        }

    override fun run() {
        when (mode) {
            0 -> {
                (target as WeakWork).apply {
                    (workRef?.get() as Runnable?)?.run()
                    workRef = null
                    handler = null
                }
            }

            else -> {
                // The handler is cleared before the timeout callback runs, and the target only
                // after it.
                handler = null
                ((target as WeakReference<*>?)?.get() as RequestUnit?)?.onRequestTimeout()
                target = null
            }
        }
    }

}
