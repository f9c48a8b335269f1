/*
 * Wraps the JVM default thread factory so each thread it creates gets a numbered name from a
 * shared atomic counter. The first thread ends in 1, and names stay unique even when threads are
 * created concurrently.
 */
package com.velvovik.internal.impl

import java.util.concurrent.Executors
import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger

class HandlerThreadFactory : ThreadFactory {
    @JvmField
    val defaultFactory: ThreadFactory = Executors.defaultThreadFactory()
    @JvmField
    val threadCount = AtomicInteger(0)

    override fun newThread(r: Runnable): Thread {
        val thread = defaultFactory.newThread(r)
        thread.name = "CASHandler-${threadCount.incrementAndGet()}"
        return thread
    }
}
