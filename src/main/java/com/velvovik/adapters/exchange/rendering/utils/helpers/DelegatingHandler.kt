/*
 * Forwards each call to a new kind-0 PlatformDispatcher built around a ScribeHost that holds the
 * owner's current target, so the slot is read again on every call.
 */
package com.velvovik.adapters.exchange.rendering.utils.helpers

import channels.MethodCall
import channels.MethodCallHandler
import channels.MethodResult
import com.velvovik.adapters.exchange.rendering.mraid.methods.MraidMethodHandler
import com.velvovik.adapters.exchange.rendering.mraid.methods.ScribeHost

// Kind 20: the Scribe parser for an MraidMethodHandler of kind 23, whose target is the scribe handler slot.
class DelegatingHandler(@JvmField val owner: Any?, @JvmField val kind: Int) : MethodCallHandler {
    /**
     * owner must be an MraidMethodHandler; any other type fails the cast.
     */
    override fun onMethodCall(call: MethodCall, result: MethodResult) =
        PlatformDispatcher(ScribeHost((owner as MraidMethodHandler).target), 0).onMethodCall(call, result)
}
