/*
 * Resumes a wrapped continuation at most once, and always with Unit, whatever value is passed.
 */
package coroutines

import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

class PendingContinuation(private val continuation: Continuation<Unit>) {
    private val resumed = AtomicBoolean()

    fun resumeWith(value: Any?) {
        // compareAndSet lets only the first of any racing callers through.
        if (resumed.compareAndSet(false, true)) continuation.resume(Unit)
    }
}
