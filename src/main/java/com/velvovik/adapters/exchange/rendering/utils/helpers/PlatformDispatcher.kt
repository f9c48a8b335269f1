/*
 * A single class plays one of several unrelated roles, chosen by the integer `kind` that each
 * constructor sets, and keeps that role's state in `instance`. Every interface method casts
 * `instance` to the type its role expects, so a method that does not belong to the role an object
 * was built for throws ClassCastException. Incoming channel calls reach `onMethodCall`: kind 19
 * sends platform-view commands to a PlatformViewsHandler, and every other kind answers stylus
 * handwriting (Scribe) queries. The messenger methods forward to a MessageDispatcher,
 * profile-install results are logged and passed to a ProfileInstallReceiver, and the tag-state
 * methods share one synchronized LinkedHashMap.
 */
package com.velvovik.adapters.exchange.rendering.utils.helpers

import ads.LoadedAd

import android.os.Build
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.window.BackEvent

import androidx.profileinstaller.ProfileInstallReceiver

import cache.AdCache

import callbacks.ResizeCallback

import channels.BinaryMessenger
import channels.BinaryReply
import channels.MessageHandler
import channels.MethodCall
import channels.MethodCallHandler
import channels.MethodResult
import channels.StandardMessageCodecHolder
import channels.TaskQueueOptions

import charsets.DefaultCharsets

import com.velvovik.adapters.exchange.rendering.mraid.handler.ResultListener
import com.velvovik.adapters.exchange.rendering.mraid.methods.ScribeHost
import com.velvovik.adapters.exchange.rendering.sdk.NamedMethodChannel
import com.velvovik.adapters.exchange.rendering.sdk.calendar.MethodHandlerBridge
import com.velvovik.adapters.exchange.rendering.sdk.calendar.QueueHandle
import com.velvovik.adapters.exchange.rendering.utils.url.UrlHandlerListener
import com.velvovik.adapters.exchange.rendering.video.VideoUrlHost
import com.velvovik.adapters.exchange.rendering.views.webview.AdWebViewController

import content.TagRequest

import defaults.DefaultTagValue

import dispatch.ChannelHandler

import engine.MessageDispatcher

import executors.MessageExecutor

import factories.ValueFactory

import inject.ValueProvider

import io.flutter.plugin.platform.PlatformViewsController
import io.flutter.plugin.platform.PlatformViewsHandler
import io.nekohasekai.libbox.NetworkInterface
import io.nekohasekai.libbox.NetworkInterfaceIterator

import lazyinit.LazyValue

import links.ObjectNode

import loading.AdListener
import loading.AdRequest
import loading.LoadContext

import platformviews.ViewCreationRequest
import platformviews.ViewResizeRequest
import platformviews.ViewTouchEvent

import pooling.ConnectionPool

import profiles.DiagnosticsListener

import reading.StreamReader

import scheduling.TaskRunner

import state.TagState

import support.LazyFactory

import tags.DataTag

import java.io.FileInputStream
import java.io.Serializable
import java.nio.ByteBuffer
import java.util.Arrays
import java.util.HashMap
import java.util.Hashtable
import java.util.LinkedHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.TimeUnit

import org.json.JSONObject

/**
 * Which interface methods make sense depends only on the constructor that was used, because no
 * method checks `kind` before casting `instance`, except `handleExpandPropertiesResult` and
 * `onMethodCall`.
 */
class PlatformDispatcher : UrlHandlerListener, ResultListener, ValueProvider, DiagnosticsListener, AdListener,
    BinaryMessenger, NetworkInterfaceIterator, MethodCallHandler {

    // Selects which of the merged roles this instance plays.
    @JvmField
    val kind: Int

    /**
     * The role object. Its type depends on the constructor: a queue, a map, a pool, a lazy value,
     * an iterator, a stream reader, a channel or an object passed in. Some constructors leave it
     * null.
     */
    @JvmField
    var instance: Any? = null

    /**
     * Builds a fresh container for the kind. For example, kind 5 gets a ConcurrentLinkedQueue,
     * kind 11 a LinkedHashMap (the map the tag-state methods lock), kind 3 leaves `instance` null,
     * and any unlisted kind such as 0 gets a Hashtable.
     */
    constructor(kind: Int) {
        this.kind = kind
        when (kind) {
            3 -> {
            }
            5 -> instance = ConcurrentLinkedQueue<Any?>()
            11 -> instance = LinkedHashMap<Any?, Any?>()
            22 -> {
                // Kind 22 owns a ConnectionPool driven by the shared TaskRunner with minutes as
                // its time unit.
                val unit = TimeUnit.MINUTES
                val pool = ConnectionPool(TaskRunner.INSTANCE, unit)
                instance = pool
            }
            else -> instance = Hashtable<Any, Any>()
        }
    }

    /**
     * Stores the object as given. Its type must match what this kind's methods cast it to,
     * otherwise the first such call throws ClassCastException.
     */
    constructor(instance: Any?, kind: Int) {
        this.kind = kind
        this.instance = instance
    }

    /**
     * Kind 6. `get()` later casts the created value to LazyValue and reads its value.
     */
    constructor(factory: ValueFactory) {
        kind = 6
        instance = LazyFactory.create(factory)
    }

    /**
     * Registers method-call handlers on named channels. Kinds 18 and 21 register a
     * MethodHandlerBridge built from this object with tag 19 or 22 and leave `instance` null.
     * Every other kind keeps the "flutter/backgesture" channel in `instance`.
     */
    constructor(executor: MessageExecutor, kind: Int) {
        this.kind = kind
        when (kind) {
            18 -> {
                val bridge = MethodHandlerBridge(this, 19)
                NamedMethodChannel(executor, "flutter/mousecursor", StandardMessageCodecHolder.INSTANCE)
                    .setMethodCallHandler(bridge)
            }
            21 -> {
                val bridge = MethodHandlerBridge(this, 22)
                NamedMethodChannel(executor, "flutter/spellcheck", StandardMessageCodecHolder.INSTANCE)
                    .setMethodCallHandler(bridge)
            }
            else -> {
                // The QueueHandle built here becomes the backgesture channel's method-call
                // handler. Nothing else keeps a reference to it.
                val handle = QueueHandle(0.toByte(), 29)
                val channel = NamedMethodChannel(executor, "flutter/backgesture", StandardMessageCodecHolder.INSTANCE)
                instance = channel
                channel.setMethodCallHandler(handle)
            }
        }
    }

    /**
     * Kind 17. A ChannelHandler with this object as delegate and an empty HashMap as state answers
     * "flutter/keyboard", and `instance` stays null.
     */
    constructor(messenger: BinaryMessenger) {
        kind = 17
        val handler = ChannelHandler(0)
        handler.delegate = this
        handler.state = HashMap<Any?, Any?>()
        NamedMethodChannel(messenger, "flutter/keyboard", StandardMessageCodecHolder.INSTANCE).setMethodCallHandler(handler)
    }

    /**
     * Kind 14 wraps the stream in a StreamReader that uses the default charset.
     */
    constructor(stream: FileInputStream) {
        kind = 14
        instance = StreamReader(stream, DefaultCharsets.DEFAULT)
    }

    /**
     * Kind 13. `hasNext` and `next` delegate to this iterator.
     */
    constructor(iterator: Iterator<*>) {
        kind = 13
        instance = iterator
    }

    /**
     * Kind 1 treats the call as a URL-handling failure: it clears the host's flag and logs a
     * fallback. Every other kind treats `string` as JSON for an AdWebViewController.
     */
    override fun handleExpandPropertiesResult(string: String) {
        when (kind) {
            1 -> {
                (instance as VideoUrlHost).handlingUrl = false
                Log.println(Log.DEBUG, "j", "Failed to handleUrl: " + string + ". Handling fallback")
            }
            else -> {
                val controller = instance as AdWebViewController
                val sizeHolder = controller.sizeHolder
                val secondaryView = controller.secondaryView
                // The secondary view's MRAID interface is used when one exists, otherwise the main
                // ad view's.
                val expandHandler = (secondaryView ?: controller.adView).getMRAIDInterface().expandHandler
                try {
                    // A string that is not valid JSON raises an exception here that is caught
                    // below and only logged. `optInt` yields 0 for a missing or non-numeric width
                    // or height.
                    val json = JSONObject(string)
                    json.optInt("width", 0)
                    json.optInt("height", 0)
                    val size = sizeHolder.b
                } catch (e: Exception) {
                    Log.e("d", "handleExpandPropertiesResult: Failed. Reason: " + Log.getStackTraceString(e))
                }
            }
        }
    }

    /**
     * Maps the installer's numeric result to its constant name. Code 9 and any unlisted code
     * become an empty string. The code is always forwarded to the ProfileInstallReceiver in
     * `instance`, whatever it is.
     */
    override fun onInstallResult(code: Int, serializable: Serializable?) {
        val string: String
        when (code) {
            1 -> string = "RESULT_INSTALL_SUCCESS"
            2 -> string = "RESULT_ALREADY_INSTALLED"
            3 -> string = "RESULT_UNSUPPORTED_ART_VERSION"
            4 -> string = "RESULT_NOT_WRITABLE"
            5 -> string = "RESULT_DESIRED_FORMAT_UNSUPPORTED"
            6 -> string = "RESULT_BASELINE_PROFILE_NOT_FOUND"
            7 -> string = "RESULT_IO_EXCEPTION"
            8 -> string = "RESULT_PARSE_EXCEPTION"
            10 -> string = "RESULT_INSTALL_SKIP_FILE_SUCCESS"
            11 -> string = "RESULT_DELETE_SKIP_FILE_SUCCESS"
            else -> string = ""
        }
        // Codes 6, 7 and 8 are logged as errors together with `serializable`, which must be a
        // Throwable or null or the cast throws. For example, 7 logs "RESULT_IO_EXCEPTION" at error
        // level, while 1 logs "RESULT_INSTALL_SUCCESS" at debug level.
        if (code != 6 && code != 7 && code != 8) {
            Log.d("ProfileInstaller", string)
        } else {
            Log.e("ProfileInstaller", string, serializable as Throwable?)
        }
        (instance as ProfileInstallReceiver).setResultCode(code)
    }

    /**
     * Asks the dispatcher for a background queue with default TaskQueueOptions.
     */
    override fun makeBackgroundTaskQueue(): QueueHandle {
        val options = TaskQueueOptions()
        return (instance as MessageDispatcher).makeBackgroundTaskQueue(options)
    }

    override fun onCompressedProfile() {
        Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED")
    }

    /**
     * Forwards the message, its channel and the reply callback to the dispatcher unchanged.
     */
    override fun send(channel: String, message: ByteBuffer?, callback: BinaryReply?) {
        (instance as MessageDispatcher).send(channel, message, callback)
    }

    // Moves the node holding the value to the head of the list, adding it if absent.
    fun moveToFront(value: Any?) {
        // `instance` is the head of a singly linked list: `first` holds the value and `second` the
        // next node. Matching uses `!=`, so it goes by equality, and only the first match is
        // unlinked. For example, with A→B→C, moving B sets A.second to C and then prepends B,
        // giving B→A→C.
        var node = instance as ObjectNode?
        var previous: ObjectNode? = null
        while (node != null) {
            if (node.first != value) {
                val next = node.second as ObjectNode?
                previous = node
                node = next
                continue
            }
            // The match was the head, so the head advances past it.
            if (previous == null) {
                instance = node.second as ObjectNode?
            } else {
                previous.second = node.second as ObjectNode?
            }
            break
        }
        // Runs whether or not a match was found, so an absent value makes the list one node
        // longer. A present value keeps the same length.
        instance = ObjectNode(false, value, instance as ObjectNode?)
    }

    /**
     * Passes the optional task queue through, so the handler runs on that queue when one is given.
     */
    override fun setMessageHandler(channel: String, handler: MessageHandler?, taskQueue: QueueHandle?) {
        (instance as MessageDispatcher).setMessageHandler(channel, handler, taskQueue)
    }

    override fun get(): Any? {
        return (instance as LazyValue).value
    }

    override fun hasNext(): Boolean {
        return (instance as Iterator<*>).hasNext()
    }

    /**
     * Locks the LinkedHashMap held in `instance` and keys states by `tag.id`. A missing entry gets
     * a new TagState. Either way, the payload is set from the request, or from
     * DefaultTagValue.INSTANCE when the request is null, and then `refresh()` runs before the
     * state is returned.
     */
    fun getOrCreateState(tag: DataTag, request: TagRequest?): TagState {
        return synchronized(instance as LinkedHashMap<*, *>) {
            @Suppress("UNCHECKED_CAST")
            val states = instance as LinkedHashMap<Any?, Any?>
            val id = tag.id
            var existing = states[id]
            if (existing == null) {
                existing = TagState()
                states[id] = existing
            }
            val state = existing as TagState
            state.payload = if (request != null) request.payload else DefaultTagValue.INSTANCE
            state.refresh()
            existing
        }
    }

    /**
     * Same update as `getOrCreateState` under the same lock, but it never creates an entry. An
     * unknown `tag.id` returns null and changes nothing.
     */
    fun refreshState(tag: DataTag, request: TagRequest?): TagState? {
        return synchronized(instance as LinkedHashMap<*, *>) {
            val state = (instance as LinkedHashMap<*, *>)[tag.id] as TagState?
            if (state != null) {
                state.payload = if (request != null) request.payload else DefaultTagValue.INSTANCE
                state.refresh()
            }
            state
        }
    }

    /**
     * Each element must be a NetworkInterface, otherwise the cast throws.
     */
    override fun next(): NetworkInterface {
        return (instance as Iterator<*>).next() as NetworkInterface
    }

    /**
     * The loaded ad is stored under its request key in the cache the load context holds.
     */
    override fun onAdLoaded() {
        // The load context must hold an AdCache, an AdRequest and a LoadedAd. Any other type fails
        // the cast before anything is stored.
        val holder = instance as LoadContext
        (holder.cache as AdCache).loadedAds.put((holder.request as AdRequest).key, holder.ad as LoadedAd)
    }

    /**
     * The two flags are set only on certain paths below. `available` starts true and is cleared
     * when handwriting cannot be used, and `hybridFallback` becomes 1 only when the create
     * arguments ask for it.
     */
    override fun onMethodCall(call: MethodCall, result: MethodResult) {
        var available = true
        var hybridFallback = 0
        when (kind) {
            19 -> {
                val handler = instance as ChannelHandler
                // When the handler has no PlatformViewsHandler delegate, nothing is sent to
                // `result`, so the caller gets no reply.
                if ((handler.delegate as PlatformViewsHandler?) != null) {
                    val method = call.method
                    val arguments = call.arguments
                    when (method) {
                        "create" -> {
                            val map = arguments as Map<*, *>
                            // Hybrid mode is chosen only when the "hybrid" key is present and
                            // true. A missing key takes the texture path below.
                            val hybrid = if (map.containsKey("hybrid") && (map["hybrid"] as Boolean)) 1 else 0
                            // "params" is optional. When present, its bytes are wrapped without
                            // copying into the buffer handed to the request.
                            val buffer: ByteBuffer? = if (map.containsKey("params")) {
                                ByteBuffer.wrap(map["params"] as ByteArray)
                            } else {
                                null
                            }
                            try {
                                // The hybrid path uses zero position and size with display mode 3.
                                // The Android version is checked both before and after the view is
                                // created, and the reply carries no value.
                                if (hybrid != 0) {
                                    val id = map["id"] as Int
                                    val viewType = map["viewType"] as String
                                    val direction = map["direction"] as Int
                                    val request = ViewCreationRequest(id, viewType, 0.0, 0.0, 0.0, 0.0, direction, 3,
                                        buffer)
                                    val controller = (handler.delegate as PlatformViewsHandler).controller as PlatformViewsController
                                    PlatformViewsController.ensureValidAndroidVersion(19)
                                    PlatformViewsController.ensureValidRequest(controller, request)
                                    controller.createPlatformView(request, false)
                                    PlatformViewsController.ensureValidAndroidVersion(19)
                                    result.success(null)
                                } else {
                                    // Display mode is 2 when hybrid fallback is allowed and 1
                                    // otherwise. Top and left default to 0.0, but width, height,
                                    // id, viewType and direction are required, and a missing one
                                    // makes its cast throw outside the IllegalStateException
                                    // handler.
                                    if (map.containsKey("hybridFallback") && (map["hybridFallback"] as Boolean)) {
                                        hybridFallback = 1
                                    }
                                    val displayMode = if (hybridFallback != 0) 2 else 1
                                    val id = map["id"] as Int
                                    val viewType = map["viewType"] as String
                                    val top = if (map.containsKey("top")) (map["top"] as Double) else 0.0
                                    val left = if (map.containsKey("left")) (map["left"] as Double) else 0.0
                                    val width = map["width"] as Double
                                    val height = map["height"] as Double
                                    val direction = map["direction"] as Int
                                    val request = ViewCreationRequest(id, viewType, top, left, width, height,
                                        direction, displayMode, buffer)
                                    val textureId = (handler.delegate as PlatformViewsHandler).createForTextureLayer(request)
                                    // -2 means the view fell back to hybrid mode.
                                    if (textureId == -2L) {
                                        // A fallback that was not requested raises AssertionError,
                                        // which the IllegalStateException handler does not catch,
                                        // so it leaves `onMethodCall`.
                                        if (hybridFallback == 0) {
                                            throw AssertionError("Platform view attempted to fall back to hybrid mode when not requested.")
                                        }
                                        result.success(null)
                                    } else {
                                        // Any texture id other than -2 is sent back as a Long.
                                        result.success(textureId)
                                    }
                                }
                            } catch (e: IllegalStateException) {
                                // Only IllegalStateException becomes an "error" reply, carrying
                                // the full stack trace. Cast failures from malformed arguments
                                // propagate instead.
                                val stackTraceString = Log.getStackTraceString(e)
                                result.error("error", stackTraceString, null)
                            }
                        }
                        "offset" -> {
                            val map = arguments as Map<*, *>
                            try {
                                val delegate = handler.delegate as PlatformViewsHandler
                                val id = map["id"] as Int
                                // The handler takes top and left first and the id last.
                                delegate.offset(map["top"] as Double, map["left"] as Double, id)
                                result.success(null)
                            } catch (e: IllegalStateException) {
                                val stackTraceString = Log.getStackTraceString(e)
                                result.error("error", stackTraceString, null)
                            }
                        }
                        "resize" -> {
                            val map = arguments as Map<*, *>
                            val id = map["id"] as Int
                            val width = map["width"] as Double
                            val height = map["height"] as Double
                            val request = ViewResizeRequest(width, height, id)
                            try {
                                val delegate = handler.delegate as PlatformViewsHandler
                                // Success is reported through ResizeCallback, which wraps
                                // `result`, so this branch sends no success reply of its own.
                                delegate.resize(request, ResizeCallback(result))
                            } catch (e: IllegalStateException) {
                                val stackTraceString = Log.getStackTraceString(e)
                                result.error("error", stackTraceString, null)
                            }
                        }
                        "clearFocus" -> {
                            // Here the arguments are a bare integer id, not a map.
                            val id = arguments as Int
                            try {
                                (handler.delegate as PlatformViewsHandler).clearFocus(id)
                                result.success(null)
                            } catch (e: IllegalStateException) {
                                val stackTraceString = Log.getStackTraceString(e)
                                result.error("error", stackTraceString, null)
                            }
                        }
                        "synchronizeToNativeViewHierarchy" -> {
                            // The Boolean argument is stored directly on the
                            // PlatformViewsController.
                            val synchronize = arguments as Boolean
                            try {
                                ((handler.delegate as PlatformViewsHandler).controller as PlatformViewsController).synchronizeToNativeViewHierarchy = synchronize
                                result.success(null)
                            } catch (e: IllegalStateException) {
                                val stackTraceString = Log.getStackTraceString(e)
                                result.error("error", stackTraceString, null)
                            }
                        }
                        "touch" -> {
                            // The touch arguments are a positional list of 16 entries, indices 0
                            // to 15. The two times stay as Number, the precisions are converted
                            // from Double to Float, and the event id goes from Number to Long. A
                            // shorter list throws outside the handler.
                            val list = arguments as List<*>
                            val id = list[0] as Int
                            val firstTime = list[1] as Number
                            val secondTime = list[2] as Number
                            val action = list[3] as Int
                            val pointerCount = list[4] as Int
                            val properties = list[5]
                            val coords = list[6]
                            val metaState = list[7] as Int
                            val buttonState = list[8] as Int
                            val xPrecision = (list[9] as Double).toFloat()
                            val yPrecision = (list[10] as Double).toFloat()
                            val deviceId = list[11] as Int
                            val edgeFlags = list[12] as Int
                            val source = list[13] as Int
                            val flags = list[14] as Int
                            val eventId = (list[15] as Number).toLong()
                            val touch = ViewTouchEvent(id, firstTime, secondTime, action, pointerCount, properties,
                                coords, metaState, buttonState, xPrecision, yPrecision, deviceId, edgeFlags, source,
                                flags, eventId)
                            try {
                                (handler.delegate as PlatformViewsHandler).onTouch(touch)
                                result.success(null)
                            } catch (e: IllegalStateException) {
                                val stackTraceString = Log.getStackTraceString(e)
                                result.error("error", stackTraceString, null)
                            }
                        }
                        "setDirection" -> {
                            val map = arguments as Map<*, *>
                            val id = map["id"] as Int
                            val direction = map["direction"] as Int
                            try {
                                (handler.delegate as PlatformViewsHandler).setDirection(id, direction)
                                result.success(null)
                            } catch (e: IllegalStateException) {
                                val stackTraceString = Log.getStackTraceString(e)
                                result.error("error", stackTraceString, null)
                            }
                        }
                        "dispose" -> {
                            // The id comes from the "id" key of a map, unlike "clearFocus", which
                            // receives the id itself.
                            val id = (arguments as Map<*, *>)["id"] as Int
                            try {
                                (handler.delegate as PlatformViewsHandler).dispose(id)
                                result.success(null)
                            } catch (e: IllegalStateException) {
                                val stackTraceString = Log.getStackTraceString(e)
                                result.error("error", stackTraceString, null)
                            }
                        }
                        else -> result.notImplemented()
                    }
                }
            }
            else -> {
                // The scribe node pairs an InputMethodManager in `first` with the target View in
                // `second`. When the node is null, no reply is sent.
                val host = instance as ScribeHost
                if ((host.scribe as ObjectNode?) != null) {
                    when (call.method) {
                        "Scribe.isFeatureAvailable" -> try {
                            val scribe = host.scribe as ObjectNode
                            // Answers false instead of an error below API 34. For example, on API
                            // 33 the reply is false, and on API 34 it is the input method
                            // manager's answer.
                            if (Build.VERSION.SDK_INT >= 34) {
                                if (!(scribe.first as InputMethodManager).isStylusHandwritingAvailable) {
                                    available = false
                                }
                            } else {
                                available = false
                            }
                            result.success(available)
                        } catch (e: IllegalStateException) {
                            // The Scribe branches reply with only the exception message, not the
                            // stack trace that the platform-view branch sends.
                            val message = e.message
                            result.error("error", message, null)
                        }
                        "Scribe.startStylusHandwriting" -> {
                            // Below API 33 this replies with an error and never touches the input
                            // method manager.
                            if (Build.VERSION.SDK_INT < 33) {
                                result.error("error", "Requires API level 33 or higher.", null)
                            } else {
                                try {
                                    val scribe = host.scribe as ObjectNode
                                    (scribe.first as InputMethodManager).startStylusHandwriting(scribe.second as View)
                                    result.success(null)
                                } catch (e: IllegalStateException) {
                                    val message = e.message
                                    result.error("error", message, null)
                                }
                            }
                        }
                        "Scribe.isStylusHandwritingAvailable" -> {
                            // Below API 34 this replies with an error, whereas
                            // "Scribe.isFeatureAvailable" answers false in the same case.
                            if (Build.VERSION.SDK_INT < 34) {
                                result.error("error", "Requires API level 34 or higher.", null)
                            } else {
                                try {
                                    val handwritingAvailable =
                                        ((host.scribe as ObjectNode).first as InputMethodManager).isStylusHandwritingAvailable
                                    result.success(handwritingAvailable)
                                } catch (e: IllegalStateException) {
                                    val message = e.message
                                    result.error("error", message, null)
                                }
                            }
                        }
                        else -> result.notImplemented()
                    }
                }
            }
        }
    }

    /**
     * Clears the same flag that the kind 1 failure path in `handleExpandPropertiesResult` clears,
     * so success and failure both end URL handling.
     */
    override fun onUrlHandled() {
        (instance as VideoUrlHost).handlingUrl = false
    }

    /**
     * Only logs the failure. No state is changed and no result is sent.
     */
    override fun onExpandPropertiesFailed(exception: Exception) {
        Log.e("d", "executeGetExpandProperties failed: " + Log.getStackTraceString(exception))
    }

    /**
     * The two-argument overload passes a null task queue.
     */
    override fun setMessageHandler(channel: String, handler: MessageHandler?) {
        (instance as MessageDispatcher).setMessageHandler(channel, handler, null)
    }

    companion object {
        @JvmStatic
        fun createBackEventMap(event: BackEvent): HashMap<String, Any?> {
            val map = HashMap<String, Any?>(3)
            val touchX = event.touchX
            val touchY = event.touchY
            map["touchOffset"] = if (!touchX.isNaN() && !touchY.isNaN()) Arrays.asList(touchX, touchY) else null
            map["progress"] = event.progress
            map["swipeEdge"] = event.swipeEdge
            return map
        }

        // True for the digits and the '#' and '*' keys.
        @JvmStatic
        fun isDialPadKey(code: Int): Boolean {
            // For example, 48 and 57 give true, 58 gives false, and 35 and 42 give true.
            return 48 <= code && code <= 57 || code == 35 || code == 42
        }
    }
}
