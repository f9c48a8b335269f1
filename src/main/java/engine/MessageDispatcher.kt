/*
 * Routes binary messages to the handler registered for a channel name, running it on that
 * handler's queue or inline on the sender's thread. Each queue is one daemon thread, so messages
 * sent to the same queue run one at a time in submit order and do not keep the process alive. send
 * wraps the callback so at most one reply passes through. If the handler throws before replying, a
 * null reply is sent for it.
 */
package engine

import android.util.Log
import channels.BinaryReply
import channels.MessageHandler
import channels.TaskQueueOptions
import com.velvovik.adapters.exchange.rendering.sdk.calendar.QueueHandle
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

// Routing table: channel name -> handler and the queue it runs on (inline when none).
class MessageDispatcher {
    private val handlers = ConcurrentHashMap<String, Pair<MessageHandler, QueueHandle?>>()
    private val queues = ConcurrentHashMap<QueueHandle, Executor>()

    fun makeBackgroundTaskQueue(options: TaskQueueOptions): QueueHandle {
        val queue = QueueHandle(0.toByte(), 0)
        queues[queue] = Executors.newSingleThreadExecutor { Thread(it, "CAS.AI-channel").apply { isDaemon = true } }
        return queue
    }

    fun setMessageHandler(channel: String, handler: MessageHandler?, taskQueue: QueueHandle?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler to taskQueue
    }

    fun send(channel: String, message: ByteBuffer?, callback: BinaryReply?) {
        // An unknown channel gets an immediate null reply, or nothing when there is no callback.
        val (handler, queue) = handlers[channel] ?: return callback?.reply(null) ?: Unit
        val done = AtomicBoolean()
        val reply = BinaryReply {
            // A second reply on the same exchange throws IllegalStateException from check; the
            // catch below replies only if done is still false, so it never triggers this.
            check(!done.getAndSet(true)) { "Reply already submitted" }
            // Buffers are rewound so the reader starts at position 0 even if the writer left the
            // position at the end.
            callback?.reply(it?.apply { rewind() })
        }
        val task = Runnable {
            try {
                handler.onMessage(message?.apply { rewind() }, reply)
            } catch (e: Exception) {
                Log.println(Log.ERROR, "CAS.AI", "Uncaught exception in handler of $channel: " + Log.getStackTraceString(e))
                if (!done.get()) reply.reply(null)
            }
        }
        // A handle with no executor in queues also falls through to running inline.
        queue?.let { queues[it] }?.execute(task) ?: task.run()
    }
}
