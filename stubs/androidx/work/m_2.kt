// Stand-in for AndroidX WorkManager's job-backed future; b mirrors the job's end.
package androidx.work

import java.util.concurrent.CompletableFuture

class m_2 {
    @JvmField val b = Settable()

    class Settable : CompletableFuture<Any?>() {
        fun setFailure(t: Throwable) = completeExceptionally(t)
    }
}
