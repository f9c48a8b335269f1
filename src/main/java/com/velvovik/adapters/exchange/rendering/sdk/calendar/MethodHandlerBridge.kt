/*
 * Parses calls on two channels and forwards them to the current instance of a PlatformDispatcher
 * target, cast to the handler interface for the kind. While no instance is set, a call gets no
 * reply at all. A cursor call reads the "kind" string from a map and replies true. A spell-check
 * call passes locale, text and the result to the handler, which replies itself. Anything else,
 * including the other kind's method, is answered as not implemented.
 */
package com.velvovik.adapters.exchange.rendering.sdk.calendar

import channels.MethodCall
import channels.MethodCallHandler
import channels.MethodResult
import com.velvovik.adapters.exchange.rendering.utils.helpers.PlatformDispatcher

// Kind 19 parses "flutter/mousecursor", kind 22 "flutter/spellcheck"; the handler is the target's instance.
class MethodHandlerBridge(@JvmField val target: Any?, @JvmField val kind: Int) : MethodCallHandler {
    interface MouseCursorHandler { fun activateSystemCursor(kind: String) }

    interface SpellCheckHandler { fun initiateSpellCheck(locale: String, text: String, result: MethodResult) }

    override fun onMethodCall(call: MethodCall, result: MethodResult) {
        val handler = (target as PlatformDispatcher).instance ?: return
        if (kind == 19 && call.method == "activateSystemCursor") {
            try {
                (handler as MouseCursorHandler).activateSystemCursor((call.arguments as Map<*, *>)["kind"] as String)
                result.success(true)
            } catch (e: Exception) {
                // Wrong argument types also end up here, since the casts throw inside the try.
                result.error("error", "Error when setting cursors: " + e.message, null)
            }
        } else if (kind == 22 && call.method == "SpellCheck.initiateSpellCheck") {
            try {
                // Arguments are positional: index 0 is the locale and index 1 the text.
                val args = call.arguments as List<*>
                (handler as SpellCheckHandler).initiateSpellCheck(args[0] as String, args[1] as String, result)
            } catch (e: IllegalStateException) {
                result.error("error", e.message, null)
            }
        } else {
            result.notImplemented()
        }
    }
}
