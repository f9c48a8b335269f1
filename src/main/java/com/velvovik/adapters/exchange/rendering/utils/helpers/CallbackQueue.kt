/*
 * Stores listeners in arrival order and skips nulls; first peeks at the head and poll removes it,
 * and both return null when the queue is empty.
 */
package com.velvovik.adapters.exchange.rendering.utils.helpers

import java.util.concurrent.ConcurrentLinkedQueue

// A thread-safe FIFO of listeners.
class CallbackQueue(@JvmField val kind: Int) {
    private val queue = ConcurrentLinkedQueue<Any>()

    fun add(item: Any?) {
        item?.let { queue.add(it) }
    }

    val first: Any? get() = queue.peek()

    fun poll(): Any? = queue.poll()
}
