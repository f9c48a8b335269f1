/*
 * Implements many unrelated callback interfaces in one class and picks its behaviour from the
 * integer kind fixed at construction, with target holding the object that behaviour reads or
 * changes. Constructors set kind and target together: some create the target themselves (a Rect,
 * an empty receipt), some wire method or message channels to a messenger, and the rest store what
 * the caller passes. Each override casts target to the type its kind needs, so a method called on
 * an instance built for another kind fails with a ClassCastException. The companion functions are
 * stateless helpers for elevation, bitmap mirroring, argument coercion and comparisons. The
 * text-input methods share state on the TextInputPlugin in target: startInputSession sets
 * restartInputPending, setClipRect fills lastClientRect, and updateEditingValue consumes the
 * pending flag.
 */
package com.velvovik.adapters.exchange.rendering.mraid.methods

import operators.ComparisonOperator
import operators.GreaterOperator
import operators.GreaterOrEqualOperator
import operators.LessOperator
import operators.LessOrEqualOperator

import methodchannel.JsonCallCodec
import methodchannel.JsonMessageFormat
import methodchannel.MethodCallHandler
import methodchannel.MethodInvocation
import methodchannel.Reply
import methodchannel.ResultCallback

import compat.ViewHelper
import compat.WindowInsetsListener
import compat.WindowInsetsWrapper

import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.renderscript.Allocation
import android.renderscript.Element
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsicBlur
import android.util.Log
import android.view.View
import android.view.ViewGroup

import androidx.coordinatorlayout.widget.CoordinatorLayout

import com.velvovik.adapters.exchange.rendering.mraid.handler.ResizePropertiesListener
import com.velvovik.adapters.exchange.rendering.models.openrtb.MraidReceiptJson
import com.velvovik.adapters.exchange.rendering.sdk.NamedMethodChannel
import com.velvovik.adapters.exchange.rendering.sdk.calendar.CalendarEntry
import com.velvovik.adapters.exchange.rendering.utils.helpers.DelegatingHandler
import com.velvovik.adapters.exchange.rendering.views.webview.AdWebView
import com.velvovik.adapters.exchange.rendering.views.webview.mraid.MraidController
import com.velvovik.internal.consent.SheetBehavior
import com.facebook.ads.AdView
import com.facebook.ads.internal.api.AdViewParentApi

import div.FunctionSignature
import div.ShadowSpec

import io.nekohasekai.libbox.StringIterator

import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.nio.channels.FileChannel

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import evaluable.Evaluable
import evaluable.EvaluableType
import evaluable.EvaluationException
import evaluable.FunctionArgument

import types.Color
import types.DateTime
import types.Url

import expression.ExpressionResolver
import widget.ShadowAwareView
import geometry.BoundsTracker
import mediation.AdLoadListener
import mediation.LoadRequest
import cache.AdCache
import holders.AdHolder
import entries.AdEntry
import records.AdRecord
import loading.LoadContext
import plugins.PluginBinding
import localization.LocalizationProvider
import processtext.ProcessTextHandler
import support.InputTarget
import support.InsetsCallback
import layout.ChildLayoutParams
import textinput.EditState
import textinput.InputConfiguration
import textinput.NavigationResponseHandler
import dart.Messenger
import messaging.MessageChannel
import resize.ResizeController

/**
 * Multi-purpose callback; [kind] selects which behaviour applies and what [target] holds.
 */
@Suppress("PARAMETER_NAME_CHANGED_ON_OVERRIDE", "RemoveRedundantCallsOfConversionMethod")
class MraidMethodHandler : ResizePropertiesListener, WindowInsetsListener, AdViewParentApi, AdLoadListener,
    org.chromium.net.c_2, StringIterator, MethodCallHandler {

    /**
     * Fixed once constructed; every override branches on it or assumes it, so it must match the
     * type stored in target.
     */
    @JvmField
    val kind: Int

    /**
     * Its type depends on kind; it stays null for kind 17 from the single-argument constructor and
     * for kind 23 from the messenger constructor.
     */
    @JvmField
    var target: Any? = null

    /**
     * Kind 5 gets a fresh Rect and kind 17 gets no target; every other kind gets an empty
     * MraidReceiptJson.
     */
    constructor(kind: Int) {
        this.kind = kind
        when (kind) {
            5 -> target = Rect()
            17 -> {}
            else -> {
                // Every field is set to null except items, which starts as an empty list so
                // callers can add to it without a null check.
                val receipt = MraidReceiptJson()
                receipt.id = null
                receipt.name = null
                receipt.items = ArrayList()
                receipt.domain = null
                receipt.bundle = null
                receipt.version = null
                receipt.ext = null
                target = receipt
            }
        }
    }

    /**
     * For kinds whose target comes from outside, such as a PluginBinding, LoadContext, File or
     * ResizeController; the caller must pass the type the chosen kind's methods cast to.
     */
    constructor(target: Any?, kind: Int) {
        this.kind = kind
        this.target = target
    }

    /**
     * Kind 3 routes onApplyWindowInsets to the bottom-sheet branch; entry is not stored.
     */
    constructor(callback: InsetsCallback, entry: CalendarEntry?) {
        kind = 3
        target = callback
    }

    /**
     * Kind 10 is the only kind whose target blurBitmap can use, since it casts target to
     * RenderScript.
     */
    constructor(renderScript: RenderScript) {
        kind = 10
        target = renderScript
    }

    /**
     * Kind 23 registers a scribe channel handled by a DelegatingHandler and keeps no target; kind
     * 24 stores a system message channel; any other kind stores a navigation channel already wired
     * to a NavigationResponseHandler.
     */
    constructor(messenger: Messenger, kind: Int) {
        this.kind = kind
        when (kind) {
            23 -> {
                val handler = DelegatingHandler(this, 20)
                NamedMethodChannel(messenger, "flutter/scribe", JsonCallCodec.INSTANCE).setMethodCallHandler(handler)
            }

            24 -> target = MessageChannel(messenger, "flutter/system", JsonMessageFormat.INSTANCE, null, 1)
            else -> {
                val handler = NavigationResponseHandler()
                val channel = NamedMethodChannel(messenger, "flutter/navigation", JsonCallCodec.INSTANCE)
                target = channel
                channel.setMethodCallHandler(handler)
            }
        }
    }

    /**
     * Kind 16 backs hasNext and next, which delegate straight to this iterator.
     */
    constructor(iterator: Iterator<*>) {
        kind = 16
        target = iterator
    }

    companion object {

        /**
         * A ShadowAwareView applies the spec itself; for other views the elevation is a dimension
         * resource only when params is present, the a_2.m0 check is false, hasShadow evaluates to
         * true and no explicit shadow is set, otherwise 0.
         */
        @JvmStatic
        fun setViewElevation(resolver: ExpressionResolver, view: View, params: ShadowSpec?) {
            if (view is ShadowAwareView) {
                view.applyShadow(resolver, view, params)
                return
            }
            // The cast throws if hasShadow evaluates to anything but a Boolean.
            view.elevation = if (params != null && !androidx.appcompat.app.a_2.m0(params) &&
                (params.hasShadow.evaluate(resolver) as Boolean) && params.shadow == null
            ) view.resources.getDimension(2131165373)
            else 0f
        }

        /**
         * Returns a new bitmap of the same size mirrored about the vertical axis, so a pixel at x
         * = 0 ends up at x = width - 1; the source is not modified.
         */
        @JvmStatic
        fun flipHorizontally(bitmap: Bitmap): Bitmap {
            val matrix = Matrix().apply {
                preScale(-1f, 1f)
            }
            val flippedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, false)
            // Fixed to 160 whatever the source density was, so the copy draws at its pixel size in
            // density-aware canvases.
            flippedBitmap.density = 160
            return flippedBitmap
        }

        /**
         * Each value is checked against the declared argument type at the same index, and indices
         * past the last declared argument reuse the last one. With declared types [NUMBER] and
         * list [1L, 2.5], index 0 finds INTEGER vs NUMBER and becomes 1.0, while index 1 maps to
         * index 0 and keeps 2.5. An empty list returns an empty list.
         */
        @JvmStatic
        fun coerceListTypes(
            typeArgs: FunctionSignature,
            list: ArrayList<Any?>
        ): ArrayList<Any?> {
            val elTypes = typeArgs.argumentList()
            return ArrayList(list.mapIndexed { index, o ->
                val elTypesIndex = index.coerceAtMost(elTypes.lastIndex)
                val elType = (elTypes[elTypesIndex] as FunctionArgument).type
                val type = when (o) {
                    is Long -> EvaluableType.INTEGER
                    is Double -> EvaluableType.NUMBER
                    is Boolean -> EvaluableType.BOOLEAN
                    is String -> EvaluableType.STRING
                    is DateTime -> EvaluableType.DATETIME
                    is Color -> EvaluableType.COLOR
                    is Url -> EvaluableType.URL
                    is JSONObject -> EvaluableType.DICT
                    is JSONArray -> EvaluableType.ARRAY
                    // A null or unsupported element aborts the whole conversion with an
                    // EvaluationException.
                    null -> throw EvaluationException("Unable to find type for null", null)
                    else -> throw EvaluationException("Unable to find type for ${o.javaClass.name}", null)
                }

                // Integer values passed where a number is expected are widened to Double.
                if (elType != type && o is Long) {
                    // Only the Long-to-NUMBER mismatch is changed; a Long under any other declared
                    // type, and every non-Long value, is returned as it came.
                    when (elType) {
                        EvaluableType.NUMBER -> o.toDouble()
                        else -> o
                    }
                } else o
            })
        }

        /**
         * Uses compareTo through the operators; an operator of any other subtype throws
         * NoWhenBranchMatchedException instead of returning false.
         */
        @JvmStatic
        fun compareValues(op: ComparisonOperator, left: Comparable<Any?>, right: Comparable<Any?>): Boolean =
            when (op) {
                is LessOperator -> left < right
                is LessOrEqualOperator -> left <= right
                is GreaterOrEqualOperator -> left >= right
                is GreaterOperator -> left > right
                else -> throw NoWhenBranchMatchedException()
            }

    }

    /**
     * Kind 19 only casts target; kind 20 serves the localization method and every other kind
     * serves the text-processing methods, always answering through result cast to Reply.
     */
    override fun onMethodCall(call: MethodInvocation, result: ResultCallback) {
        if (this.kind == 19) {
            target as NavigationResponseHandler
        } else if (this.kind == 20) {
            val target = this.target as PluginBinding
            // When the binding holds no plugin the method returns without replying at all.
            if ((target.plugin as LocalizationProvider?) != null) {
                val methodName = call.method
                if (methodName != "Localization.getStringResource") {
                    (result as Reply).notImplemented()
                } else {
                    // Arguments must be a JSONObject; a missing key becomes an error reply, while
                    // a missing locale is passed on as null.
                    val jsonArgs = call.arguments as JSONObject
                    try {
                        val key = jsonArgs.getString("key")
                        val locale = if (jsonArgs.has("locale")) jsonArgs.getString("locale") else null
                        val value = (target.plugin as LocalizationProvider).getStringResource(key, locale)
                        (result as Reply).success(value)
                    } catch (exception: JSONException) {
                        val msg = exception.message
                        (result as Reply).error("error", msg, null)
                    }
                }
            }
            return
        } else {
            val target = this.target as PluginBinding
            // As in the localization branch, a binding without a plugin leaves the call
            // unanswered.
            if ((target.plugin as ProcessTextHandler?) != null) {
                val methodName = call.method
                val callArgs = call.arguments
                if (methodName != "ProcessText.processTextAction") {
                    if (methodName != "ProcessText.queryTextActions") {
                        (result as Reply).notImplemented()
                    } else {
                        try {
                            val queryTextActions = (target.plugin as ProcessTextHandler).queryTextActions()
                            (result as Reply).success(queryTextActions)
                        } catch (exception: IllegalStateException) {
                            val msg = exception.message
                            (result as Reply).error("error", msg, null)
                        }
                    }
                } else {
                    try {
                        // Arguments are read by position as text, label key and editability flag;
                        // only IllegalStateException turns into an error reply, so a list of the
                        // wrong shape throws out of this method.
                        val args = callArgs as ArrayList<*>
                        val text = args[0] as String
                        val processTextActionLabelKey = args[1] as String
                        val isTextEditable = args[2] as Boolean
                        (target.plugin as ProcessTextHandler).processTextAction(
                            text,
                            processTextActionLabelKey,
                            isTextEditable,
                            result as Reply
                        )
                    } catch (exception: IllegalStateException) {
                        val msg = exception.message
                        (result as Reply).error("error", msg, null)
                    }
                }
            }
            return
        }
    }

    /**
     * Forwards newConfig to the AdView held in target; any other target type makes the cast throw.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        AdView.`access$001`(this.target as AdView, newConfig)
    }

    /**
     * Fields missing from the JSON fall back to 0 and allowOffscreen true; if the string is not
     * valid JSON the constructor throws before any field is read, so every value keeps its
     * default. For {"width":320,"height":50} the offsets stay 0 and offscreen placement stays
     * allowed.
     */
    override fun onPropertiesReceived(s: String) {
        val target = this.target as ResizeController
        var offsetX = 0
        var offsetY = 0
        var width = 0
        var height = 0
        var allowOffscreen = true

        try {
            val json = JSONObject(s)
            width = json.optInt("width", 0)
            height = json.optInt("height", 0)
            offsetX = json.optInt("offsetX", 0)
            offsetY = json.optInt("offsetY", 0)
            allowOffscreen = json.optBoolean("allowOffscreen", true)
        } catch (e: JSONException) {
            Log.e("Resize", "Failed to get resize values from JSON for MRAID: ${Log.getStackTraceString(e)}")
        }

        Log.println(
            Log.DEBUG,
            "Resize",
            StringBuilder("resize: x, y, width, height: ").append(offsetX).append(" ").append(offsetY).append(" ")
                .append(width).append(" ").append(height)
                .toString()
        )
        // Copies the controller's current layout state onto the controller in target before the
        // resize is queued.
        target.layoutState = (target.mraidController as MraidController).layoutState
        // The resize is posted to the web view rather than run here, so it executes on the thread
        // that owns the view.
        val runnable = ResizeTask(target, width, height, offsetX, offsetY, allowOffscreen)
        (target.webView as AdWebView).post(runnable)
    }

    /**
     * Replaces the input configuration and editing state for a new client; the ordering around the
     * editable keeps listener registration on exactly one editing state.
     */
    fun startInputSession(clientId: Int, configuration: InputConfiguration) {
        val t = this.target as io.flutter.plugin.editing.TextInputPlugin
        t.notifyViewExited()
        t.configuration = configuration
        // Setting t.restartInputPending forces the next updateEditingValue to restart input.
        // t.lastClientRect is cleared below, and only setClipRect sets it again.
        t.inputTarget = InputTarget(2, clientId)
        // Detaching before the editable is swapped means the outgoing state can no longer notify
        // t.
        t.editable.removeEditingStateListener(t)
        val autofill = configuration.autofill
        // The new editing state is seeded from autofill when present, and from null otherwise.
        val editState = autofill?.editState as EditState?
        t.editable = io.flutter.plugin.editing.ListenableEditingState(editState, t.view)
        t.updateAutofillConfigurationIfNeeded(configuration)
        t.restartInputPending = true
        if (t.inputTarget.type == 3) {
            t.inputConnectionLocked = false
        }

        t.lastClientRect = null
        t.editable.addEditingStateListener(t)
    }

    /**
     * Reports zero regardless of target.
     */
    override fun len(): Int {
        return 0
    }

    /**
     * Opens a stream on the File in target and returns its channel; a missing file surfaces as
     * FileNotFoundException.
     */
    @Throws(FileNotFoundException::class)
    override fun c(): FileChannel {
        return FileInputStream(target as File).channel
    }

    /**
     * Failures are only logged; no resize is attempted.
     */
    override fun onFailure(e: Exception) {
        Log.e("Resize", "executeGetResizeProperties failed: " + Log.getStackTraceString(e))
    }

    override fun hasNext(): Boolean = (target as Iterator<*>).hasNext()

    /**
     * Each element must be a String, or the cast throws.
     */
    override fun next(): String = (target as Iterator<*>).next() as String

    /**
     * Projects the rectangle from (0, 0) to (scaledWidth, scaledHeight) through matrix and stores
     * its bounds in physical pixels as lastClientRect.
     */
    fun setClipRect(
        scaledWidth: Double,
        scaledHeight: Double,
        matrix: DoubleArray
    ) {
        val t = this.target as io.flutter.plugin.editing.TextInputPlugin

        // Holds minimum x, maximum x, minimum y and maximum y, in the order read back when the
        // Rect is built.
        val vertices = DoubleArray(4)

        // True when entries 3 and 7 are zero and entry 15 is one, so no perspective divide is
        // needed.
        val isAffine = matrix[3] == 0.0 && matrix[7] == 0.0 && matrix[15] == 1.0
        // Entries 12 and 13 divided by 15 are where the origin lands, so both bounds start at that
        // point and the other three corners are fed in below.
        val w = matrix[12] / matrix[15]
        vertices[0] = w
        vertices[1] = w
        val h = matrix[13] / matrix[15]
        vertices[2] = h
        vertices[3] = h

        BoundsTracker(isAffine, matrix, vertices).also {
            it.addPoint(scaledWidth, 0.0)
            it.addPoint(scaledWidth, scaledHeight)
            it.addPoint(0.0, scaledHeight)
        }

        val density = t.view.context.resources.displayMetrics.density.toDouble()

        // Left and top are truncated and right and bottom rounded up, so the rect covers the whole
        // area. Bounds [10.2, 50.3, 5, 20] at density 2 give Rect(20, 10, 101, 40).
        t.lastClientRect = Rect(
            (vertices[0] * density).toInt(),
            (vertices[2] * density).toInt(),
            Math.ceil(vertices[1] * density).toInt(),
            Math.ceil(vertices[3] * density).toInt()
        )
    }

    /**
     * Without a pending restart, input is restarted only when the composing region's text changes
     * length or content. Old composing "ab" at 3..5 and new "ab" at 0..2 need no restart; "ab"
     * becoming "abc" does.
     */
    fun updateEditingValue(editingValue: EditState) {
        val t = this.target as io.flutter.plugin.editing.TextInputPlugin
        val view = t.view
        if (!t.restartInputPending) {
            val oldEditingValue = t.lastKnownEditingState
            if (oldEditingValue != null) {
                val oldStart = oldEditingValue.composingStart
                val oldEnd = oldEditingValue.composingEnd
                // With no valid old composing region the pending flag is left as it was.
                if (oldStart >= 0 && oldEnd > oldStart) {
                    val length = oldEnd - oldStart
                    val newStart = editingValue.composingStart
                    val newEnd = editingValue.composingEnd
                    var changed = true

                    if (length == newEnd - newStart) {
                        changed = false
                        for (i in 0 until length) {
                            if (oldEditingValue.text[i + oldStart] != editingValue.text[i + newStart]) {
                                changed = true
                                break
                            }
                        }
                    }

                    t.restartInputPending = changed
                }
            }
        }

        // The new state is recorded before any restart so the next call compares against it; the
        // flag is cleared afterwards, so each pending request yields one restart.
        t.lastKnownEditingState = editingValue
        t.editable.setEditingState(editingValue)
        if (t.restartInputPending) {
            t.inputMethodManager.restartInput(view)
            t.restartInputPending = false
        }
    }

    /**
     * An EvaluationException propagates unchanged; any other exception is wrapped with its
     * message, or an empty string when it has none, and kept as the cause.
     */
    fun evaluateExpression(expr: Evaluable): Any? {
        try {
            return expr.eval(this)
        } catch (exception: EvaluationException) {
            throw exception
        } catch (exception: Exception) {
            throw EvaluationException(exception.message ?: "", exception)
        }
    }

    /**
     * A radius of 0 returns the same bitmap instance. Radius 50 gives scale 2 and radius 25, so a
     * 200x100 bitmap is blurred at 100x50 and returned at that smaller size; radius 10 blurs a
     * full-size copy.
     */
    fun blurBitmap(bitmap: Bitmap, blurRadius: Int): Bitmap {
        if (blurRadius == 0) {
            return bitmap
        }
        val scale: Float
        val radius: Int
        // RenderScript blur is limited to a radius of 25, larger radii downscale the bitmap first.
        if (blurRadius > 25) {
            scale = 1.0f * blurRadius / 25
            radius = 25
        } else {
            scale = 1.0f
            radius = blurRadius
        }

        val input = if (scale == 1.0f) {
            // Copying leaves the caller's bitmap untouched; a bitmap with no config fails on the
            // non-null assertion.
            bitmap.copy(bitmap.config!!, false)
        } else {
            Bitmap.createScaledBitmap(bitmap, (bitmap.width / scale).toInt(), (bitmap.height / scale).toInt(), false)
        }

        val rs = this.target as RenderScript
        val inputAllocation = Allocation.createFromBitmap(rs, input)
        val outputAllocation = Allocation.createTyped(rs, inputAllocation.type)

        // U8_4 is four 8-bit channels per pixel, matching the layout of ARGB_8888 bitmaps.
        val intrinsicBlur = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs))
        intrinsicBlur.setRadius(radius.toFloat())
        intrinsicBlur.setInput(inputAllocation)
        intrinsicBlur.forEach(outputAllocation)

        // The blurred pixels are written back into input. The script and both allocations are
        // freed before returning, and the RenderScript context in target stays open.
        outputAllocation.copyTo(input)
        intrinsicBlur.destroy()
        inputAllocation.destroy()
        outputAllocation.destroy()
        return input
    }

    /**
     * Stores the loaded ad in the cache's loadedAds under the request id; kind only decides
     * whether the ad is cast to AdHolder (8), AdEntry (11) or AdRecord (any other kind).
     */
    override fun onAdLoaded() {
        when (kind) {
            8 -> {
                val context = target as LoadContext
                (context.cache as AdCache).loadedAds.put((context.request as LoadRequest).id, context.ad as AdHolder)
            }

            11 -> {
                val context = target as LoadContext
                (context.cache as AdCache).loadedAds.put((context.request as LoadRequest).id, context.ad as AdEntry)
            }

            else -> {
                val context = target as LoadContext
                (context.cache as AdCache).loadedAds.put((context.request as LoadRequest).id, context.ad as AdRecord)
            }
        }
    }

    override fun onApplyWindowInsets(view: View, windowInsets: WindowInsetsWrapper): WindowInsetsWrapper {
        when (kind) {
            3 -> {
                // Bottom-sheet branch: records the top system-bar inset on the sheet behaviour
                // and, when gesture insets apply, the bottom gesture inset as well.
                val target = this.target as InsetsCallback
                val insets = windowInsets.impl
                val systemBars = insets.getInsets(7)
                val mandatoryGestureInsets = insets.getInsets(32)
                val metadata = target.behavior as SheetBehavior
                metadata.insetTop = systemBars.top
                ViewHelper.viewMap
                view.layoutDirection
                val paddingBottom = view.paddingBottom
                val paddingLeft = view.paddingLeft
                val paddingRight = view.paddingRight
                val mlp = view.layoutParams as ViewGroup.MarginLayoutParams
                view.setPadding(paddingLeft, view.paddingTop, paddingRight, paddingBottom)
                if (target.applyGestureInset) {
                    metadata.gestureInsetBottom = mandatoryGestureInsets.bottom
                }

                // The collapsed offset is recomputed only when the sheet view is attached. With
                // parentHeight 1000, peek 200 and fitToContentsOffset 850, fitToContents gives
                // max(800, 850) = 850, otherwise 800.
                if (target.applyGestureInset && metadata.viewRef != null) {
                    val peekHeight = metadata.calculatePeekHeight()
                    if (metadata.fitToContents) {
                        metadata.collapsedOffset =
                            Math.max(metadata.parentHeight - peekHeight, metadata.fitToContentsOffset)
                    } else {
                        metadata.collapsedOffset = metadata.parentHeight - peekHeight
                    }

                    if (metadata.state == 4) {
                        (metadata.viewRef.get() as View?)?.requestLayout()
                    }
                }

                // The insets are returned as received, so views handled after this one still see
                // them.
                return windowInsets
            }

            else -> {
                val target = this.target as CoordinatorLayout
                // Equal insets skip all work, including the relayout, so repeated dispatches stay
                // cheap.
                if (target.lastInsets != windowInsets) {
                    target.lastInsets = windowInsets
                    // The status-bar background is drawn only for a positive top inset, and
                    // drawing stays enabled while either it or a background needs painting.
                    target.drawStatusBarBackground = windowInsets.systemWindowInsetTop() > 0
                    target.setWillNotDraw(!target.drawStatusBarBackground && target.getBackground() == null)
                    var insets = windowInsets
                    if (!insets.impl.isConsumed()) {
                        val childCount = target.getChildCount()

                        // Each child that fits system windows passes the insets to its behavior; the
                        // loop stops early once a behavior consumes them.
                        for (i in 0 until childCount) {
                            val child = target.getChildAt(i)
                            ViewHelper.viewMap
                            val behavior = (child.layoutParams as ChildLayoutParams).behavior
                            if (child.fitsSystemWindows && behavior != null) {
                                insets = behavior.onApplyWindowInsets(child, insets)
                                if (insets.impl.isConsumed()) {
                                    break
                                }
                            }
                        }
                    }

                    // Relayout follows every change of insets, whether or not a child's behaviour
                    // consumed them.
                    target.requestLayout()
                }

                return windowInsets
            }
        }
    }

}
