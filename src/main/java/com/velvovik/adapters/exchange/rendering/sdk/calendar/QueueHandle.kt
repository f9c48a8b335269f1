/*
 * A task-queue token carrying a marker byte and a kind, which also serves as a method handler.
 */
package com.velvovik.adapters.exchange.rendering.sdk.calendar

import channels.MethodCall
import channels.MethodCallHandler
import channels.MethodResult

// A task-queue token (MessageDispatcher maps it to its executor); kind 29 is also the
// back-gesture channel's default handler, answering every call with success(null).
class QueueHandle(@JvmField val marker: Byte, @JvmField val kind: Int) : MethodCallHandler {
    override fun onMethodCall(call: MethodCall, result: MethodResult) {
        // Any kind other than 29 leaves the call unanswered.
        if (kind == 29) result.success(null)
    }
}
