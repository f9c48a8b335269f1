/*
 * A binary messenger that forwards every call to a PlatformDispatcher built over its own
 * MessageDispatcher, which is a fresh one by default.
 */
package executors

import channels.BinaryMessenger
import com.velvovik.adapters.exchange.rendering.utils.helpers.PlatformDispatcher
import engine.MessageDispatcher

open class MessageExecutor(@JvmField val dispatcher: MessageDispatcher = MessageDispatcher()) :
    BinaryMessenger by PlatformDispatcher(dispatcher, 0)
