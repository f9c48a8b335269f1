// Stand-in for AndroidX Loader's internal Handler subclass j_2 (posts a task with a delay).
package androidx.loader.content

import android.os.Handler
import android.os.Looper

class j_2(looper: Looper) : Handler(looper) {
    fun post(delayMs: Int, task: Runnable) {
        postDelayed(task, delayMs.toLong())
    }
}
