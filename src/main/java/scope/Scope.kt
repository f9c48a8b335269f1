/*
 * Gives a task a lazily created closeable resource and a future for its outcome. TaskFailure wraps
 * a failure cause, and closing only sets the flag.
 */
package scope

import java.io.Closeable
import java.util.concurrent.CompletableFuture

class ScopedTask(val resource: Lazy<TaskResource>) {
    val job = CompletableFuture<Any?>()
}

data class TaskFailure(val cause: Throwable)

class TaskResource : Closeable {
    var closed = false
        private set

    override fun close() { closed = true }
}
