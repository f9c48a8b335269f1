/*
 * Wires one of two platform method channels to a handler that gets this binding and a kind number.
 * The constructor registers the channel before plugin is assigned, so calls arriving in between
 * find plugin null.
 */
package plugins

import channels.BinaryMessenger
import channels.StandardMessageCodecHolder
import com.velvovik.adapters.exchange.rendering.mraid.methods.MraidMethodHandler
import com.velvovik.adapters.exchange.rendering.sdk.NamedMethodChannel
import methodchannel.JsonCallCodec

// The Localization / ProcessText channel: plugin is a LocalizationProvider or a ProcessTextHandler, null = no handler.
class PluginBinding(@JvmField var plugin: Any?) {
    // Kind 20 registers the localization channel, 21 the process-text one; the plugin is set afterwards.
    constructor(messenger: BinaryMessenger, kind: Int) : this(null) {
        // Each channel is paired with its own codec: JSON-encoded calls for localization and
        // standard binary messages for process text. Any kind other than 20 takes the process-text
        // branch.
        if (kind == 20) NamedMethodChannel(messenger, "flutter/localization", JsonCallCodec.INSTANCE).setMethodCallHandler(MraidMethodHandler(this, 20))
        else NamedMethodChannel(messenger, "flutter/processtext", StandardMessageCodecHolder.INSTANCE).setMethodCallHandler(MraidMethodHandler(this, 21))
    }
}
