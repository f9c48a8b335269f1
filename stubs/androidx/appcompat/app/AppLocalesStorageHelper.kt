// Stand-in for AppCompat's AppLocalesStorageHelper.SerialExecutor: runs queued tasks one at a time on a backing executor.
package androidx.appcompat.app

import app.dispatch2.DispatchTask
import java.util.ArrayDeque
import java.util.concurrent.Executor

object AppLocalesStorageHelper {
    class SerialExecutor(private val executor: Executor) : Executor {
        private val tasks = ArrayDeque<Runnable>()
        private var active: Runnable? = null

        @Synchronized
        override fun execute(r: Runnable) {
            tasks.add(DispatchTask(14, this, r))
            if (active == null) scheduleNext()
        }

        @Synchronized
        fun scheduleNext() {
            active = tasks.poll()
            active?.let(executor::execute)
        }
    }
}
