/*
 * Sends consent flow events over a method channel, each as a map tagged with an id.
 */
package com.velvovik.plugin.flutter.bridge

import com.velvovik.adapters.exchange.rendering.sdk.NamedMethodChannel
import common.KeyValuePair

class ConsentFlowMethodHandler(@JvmField val channel: NamedMethodChannel) {
    // ("f1", "onDismiss", [status=3]) sends onDismiss with {id: "f1", status: 3}.
    fun invokeMethod(id: String, method: String, args: Array<KeyValuePair>) {
        val map = hashMapOf<String, Any?>("id" to id)
        // Pairs go in after the id, so a pair keyed "id" replaces it and a repeated key keeps its
        // last value.
        for (a in args) map[a.key] = a.value
        channel.invokeMethod(method, map)
    }
}
