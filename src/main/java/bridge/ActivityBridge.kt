/*
 * Declares the contract for launching an activity: build its intent, turn the result code and data
 * into a value, optionally supply a synchronous result.
 */
package bridge

import android.content.Context
import android.content.Intent
import com.velvovik.adapters.exchange.rendering.utils.helpers.SynchronousResult

abstract class ActivityBridge {

    abstract fun createIntent(context: Context, arg: Any?): Intent

    abstract fun handleResult(resultCode: Int, data: Intent?): Any?

    open fun createHelper(context: Context, arg: Any?): SynchronousResult? {
        return null
    }
}
