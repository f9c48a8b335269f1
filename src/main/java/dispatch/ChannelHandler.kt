package dispatch

import channels.MethodCall
import channels.MethodCallHandler
import channels.MethodResult
import com.velvovik.adapters.exchange.rendering.utils.helpers.PlatformDispatcher

// Kind 0 parses "flutter/keyboard"; as the platform-views channel (kind 19's instance) it only holds the delegate.
class ChannelHandler(@JvmField val kind: Int) : MethodCallHandler {
    @JvmField var delegate: Any? = null
    @JvmField var state: Any? = null

    interface KeyboardHandler { fun getKeyboardState(): Map<Long, Long> }

    override fun onMethodCall(call: MethodCall, result: MethodResult) {
        if (kind != 0) return
        val handler = (delegate as PlatformDispatcher).instance
        if (handler == null) return result.success(state)
        if (call.method != "getKeyboardState") return result.notImplemented()
        try {
            state = (handler as KeyboardHandler).getKeyboardState()
            result.success(state)
        } catch (e: IllegalStateException) {
            result.error("error", e.message, null)
        }
    }
}
