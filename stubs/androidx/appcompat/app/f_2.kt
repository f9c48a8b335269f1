// Stand-in for AppCompat's f_2: the main-thread Handler that hands a web-view result Message to its listener b.
package androidx.appcompat.app

import android.os.Handler
import android.os.Looper
import android.os.Message
import app.dispatch2.DispatchTask

class f_2(@JvmField val b: Any?) : Handler(Looper.getMainLooper()) {
    override fun handleMessage(msg: Message) = DispatchTask(22, this, msg).run()
}
