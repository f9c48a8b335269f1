/*
 * Answers the keyboard-state method call by asking a handler reached through delegate, and keeps
 * the last map it got in state.
 */
package dispatch

import channels.BinaryMessenger
import channels.MethodCall
import channels.MethodCallHandler
import channels.MethodResult
import channels.StandardMessageCodecHolder
import com.velvovik.adapters.exchange.rendering.sdk.NamedMethodChannel
import com.velvovik.adapters.exchange.rendering.utils.helpers.PlatformDispatcher

// Kind 0 parses "flutter/keyboard"; as the platform-views channel (kind 19's instance) it holds the delegate and,
// made with a messenger, registers kind 19's parser on "flutter/platform_views".
class ChannelHandler(@JvmField val kind: Int) : MethodCallHandler {
    @JvmField var delegate: Any? = null
    @JvmField var state: Any? = null

    constructor(messenger: BinaryMessenger) : this(19) {
        NamedMethodChannel(messenger, "flutter/platform_views", StandardMessageCodecHolder.INSTANCE).setMethodCallHandler(PlatformDispatcher(this, 19))
    }

    interface KeyboardHandler { fun getKeyboardState(): Map<Long, Long> }

    override fun onMethodCall(call: MethodCall, result: MethodResult) {
        if (kind != 0) return
        // delegate must hold a PlatformDispatcher before the first call; a null or other-typed
        // delegate makes the cast throw.
        val handler = (delegate as PlatformDispatcher).instance
        // Because this check comes first, when there is no handler every method, not only
        // getKeyboardState, is answered with the cached map, or with null before any success.
        if (handler == null) return result.success(state)
        if (call.method != "getKeyboardState") return result.notImplemented()
        try {
            // state changes only on success, so after an IllegalStateException the earlier map
            // stays cached; other exception types are not caught here.
            state = (handler as KeyboardHandler).getKeyboardState()
            result.success(state)
        } catch (e: IllegalStateException) {
            result.error("error", e.message, null)
        }
    }
}
