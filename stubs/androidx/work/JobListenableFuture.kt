// Stand-in for AndroidX WorkManager's JobListenableFuture; underlying mirrors the job's end.
package androidx.work

import java.util.concurrent.CompletableFuture

class JobListenableFuture {
    @JvmField val underlying = SettableFuture()

    class SettableFuture : CompletableFuture<Any?>() {
        fun setException(t: Throwable) = completeExceptionally(t)
    }
}
