package bridge

import android.content.Context
import android.content.Intent
import com.velvovik.adapters.exchange.rendering.utils.helpers.c_2

abstract class ActivityBridge {

    abstract fun createIntent(context: Context, arg: Any?): Intent

    abstract fun handleResult(resultCode: Int, data: Intent?): Any?

    open fun createHelper(context: Context, arg: Any?): c_2? {
        // The default returns no helper object; subclasses that need one override this.
        return null
    }
}
