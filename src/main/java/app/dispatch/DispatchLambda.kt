/*
 * A single one-argument function object that picks one of many small behaviours by the integer
 * kind fixed at construction and applies it to the captured target and the call argument. Each
 * branch casts the target and the argument to the types that branch expects, so a kind paired with
 * the wrong target type fails with a cast exception on the first call. Branches with side effects
 * return Unit, branches 5, 9, 12 and 14 return Booleans for use as predicates, and branches 2 and
 * 26 return strings. Any kind not listed falls through to finishing a render session.
 */
package app.dispatch

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Handler
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView
import androidx.work.JobListenableFuture

import bindings.ErrorObserver

import collections.BaseCollection

import com.google.android.gms.appset.AppSetIdInfo

import com.velvovik.adapters.exchange.rendering.utils.helpers.PlatformDispatcher
import com.velvovik.internal.services.AppSetIdHolder

import compat.ViewCompatHelper

import containers.ClippingHost
import containers.GridContainerLayout
import containers.InputView
import containers.InterceptingFrameLayout
import containers.LinearContainerLayout
import containers.PathHolderView
import containers.TouchBlocker
import containers.WrapContainerLayout

import core.BindingKey
import core.CompositeLogId
import core.ObserverRegistration

import coroutines.PendingContinuation

import declarations.VariableController
import declarations.VariableSource

import drawables.ScaledBitmapDrawable

import errors.DetailsAction
import errors.ErrorDetailsView
import errors.ErrorModel
import errors.ErrorVisualizer

import expressions.VariableSubscriptions

import focus.FocusUtils

import holders.ViewModelHolder

import http.HttpInternals

import images.ScalableImageView

import logging.DataTagFilter

import model.ContainerOrientation
import model.ImageScale

import observer.ObserverIterator

import owners.ViewOwner

import ranges.ValueRange

import reflection.TypeProjection
import reflection.Variance

import render.RenderSession

import scope.ScopedTask
import scope.TaskFailure
import scope.TaskResource

import strings.StringFormatter

import timing.TokenScheduler

import values.FloatEntry

import variables.Variable

import visual.ErrorBindingModel

import widgets.ClickAction
import widgets.EllipsizedTextView
import widgets.FrameContainerLayout
import widgets.WidgetBinder

import java.io.IOException
import java.util.ArrayList
import java.util.LinkedHashMap
import java.util.concurrent.CancellationException

import kotlin.jvm.internal.Lambda
import kotlin.jvm.internal.TypeReference

class DispatchLambda : Lambda<Any?>, (Any?) -> Any? {
    /**
     * Chooses the branch in invoke; it cannot change after construction, so it must match the type
     * stored in target.
     */
    @JvmField
    val kind: Int

    /**
     * Receiver of the chosen behaviour; every branch casts it to a non-null type, so a null target
     * throws on invocation.
     */
    @JvmField
    val target: Any?

    constructor(target: WidgetBinder?, owner: ViewOwner?, kind: Int) : super(1) {
        this.kind = kind
        this.target = target
    }

    constructor(owner: ViewOwner?, group: ViewGroup?) : super(1) {
        // 0x10 is 16, which routes this instance to the clipping branch, so the group must also
        // implement ClippingHost.
        this.kind = 0x10
        this.target = group
    }

    constructor(target: Any?, kind: Int) : super(1) {
        this.kind = kind
        this.target = target
    }

    /**
     * The return type depends on the branch: Unit, a Boolean or a String.
     */
    override fun invoke(p1: Any?): Any? {
        return when (kind) {
            0 -> { // marks a write error on the cache
                val e = p1 as IOException
                HttpInternals.EMPTY_BYTES
                (target as JournalCache).hasWriteErrors = true
                Unit
            }

            1 -> { // appends the captured value to the list
                (p1 as MutableList<Any?>).add(target)
                Unit
            }

            2 -> { // element text that avoids recursing into the collection itself
                val item = p1
                // Uses identity (===), not equality, so only the collection itself is replaced by
                // the placeholder; this keeps a self-containing collection from recursing forever
                // through toString.
                if (item === target as BaseCollection<*>) "(this Collection)" else item.toString()
            }

            3 -> { // drops entries depending on the variable and notifies their observers
                val tag = p1 as Variable
                val t = target as VariableSubscriptions
                // toList copies the keys first, so removals below do not touch the collection
                // being walked; an unknown variable name yields null and the loop runs zero times.
                val instances = t.dependentKeys[tag.name]?.toList()
                for (id in (instances ?: emptyList())) {
                    t.cachedValues.remove(id)
                    val listeners = t.observers[id]
                    // Ids without registered observers are skipped; each observer is called with
                    // no arguments after its cached value is dropped.
                    listeners?.let { l -> for (r in ObserverIterator(l)) (r as () -> Any?)() }
                }
                Unit
            }

            4 -> { // completes the task and closes its resource once created
                val t = target as ScopedTask
                // A null argument means normal completion, so only a non-null throwable completes
                // the job with a failure.
                if (p1 != null) t.job.complete(TaskFailure(p1 as Throwable))
                // Checking isInitialized first closes the resource only if it was already created,
                // instead of forcing it into existence just to close it.
                if (t.resource.isInitialized()) {
                    val em = t.resource.value as TaskResource
                    em.close()
                }
                Unit
            }

            5 -> { // true when the value lies outside the range
                // For example, with a range of 0 to 1, an entry value of 1.5 gives true and 0.5
                // gives false.
                val pair = p1 as FloatEntry
                (target as ValueRange).contains(pair.value).not()
            }

            6 -> { // notifies declaration listeners
                val msg = p1 as String
                // Listeners run in the collection's iteration order, each receiving the same name.
                for (r in (target as VariableController).declarationListeners) r(msg)
                Unit
            }

            7 -> { // notifies declaration listeners
                val msg = p1 as String
                for (r in (target as VariableSource).declarationListeners) r(msg)
                Unit
            }

            8 -> { // collects the name
                (target as ArrayList<String>).add(p1 as String)
                Unit
            }

            9 -> { // keeps entries whose view transition name is among the captured names
                // The entry value must be a View; the transition name is looked up with contains,
                // so a view without one matches only if the collection holds null.
                val entry = p1 as Map.Entry<*, *>
                (target as Collection<Any?>).contains(ViewCompatHelper.getTransitionName(entry.value as View))
            }

            10 -> { // forwards job completion to the future
                val error = p1 as Throwable?
                val future = target as JobListenableFuture
                // Other failures are reported by their cause when there is one, otherwise by the
                // throwable itself.
                when {
                    // A null error means the job finished normally; require throws
                    // IllegalArgumentException if the future is not already done at that point.
                    error == null -> require(future.underlying.isDone)
                    // Cancellation is forwarded as cancel(true), allowing interruption of a
                    // running computation.
                    error is CancellationException -> future.underlying.cancel(true)
                    else -> future.underlying.setException(error.cause ?: error)
                }
                Unit
            }

            11 -> { // stores the retrieved app set id
                // A null info object stores null as the id.
                val value = (p1 as AppSetIdInfo?)?.id
                (target as AppSetIdHolder).appSetId = value
                Unit
            }

            12 -> { // matches log ids carrying the same data tag
                (target as DataTagFilter).let { spec ->
                    (p1 as CompositeLogId).dataTag == spec.dataTag
                }
            }

            13 -> { // removes callbacks posted with the token
                (((target as TokenScheduler).handler as Handler)).removeCallbacksAndMessages(p1 as Map<*, *>)
                Unit
            }

            14 -> { // records views that carry a path; continues into other views
                val v = p1 as View
                // Returns false for path holders so the caller stops descending into them, and
                // true for other views; a null path records nothing, and a repeated path
                // overwrites the earlier view while keeping its original insertion position.
                if (v is PathHolderView) {
                    val key = v.path
                    if (key != null) (target as LinkedHashMap<Any?, Any?>).put(key, v)
                    false
                } else true
            }

            15 -> { // swaps the bitmap and schedules a redraw
                val bitmap = p1 as Bitmap
                (target as ScaledBitmapDrawable).apply {
                    this.bitmap = bitmap
                    // Dropping the cached render and raising needsUpdate before invalidateSelf
                    // makes the next draw rebuild from the new bitmap.
                    renderCache = null
                    needsUpdate = true
                    invalidateSelf()
                }
                Unit
            }

            16 -> { // applies the clipping flag and stops the parent from clipping when off
                val clip = p1 as Boolean
                val host = target as ViewGroup
                (host as ClippingHost).setNeedClipping(clip)
                val parent = host.parent
                // Only switching clipping off touches the parent; switching it back on leaves the
                // parent's clipChildren as it was.
                if (!clip && parent is ViewGroup) {
                    parent.setClipChildren(false)
                }
                Unit
            }

            17 -> { // maps the orientation onto the layout
                // Any orientation other than HORIZONTAL, including future enum values, maps to 1.
                val value = if (p1 as ContainerOrientation == ContainerOrientation.HORIZONTAL) 0 else 1
                (target as LinearContainerLayout).setOrientation(value)
                Unit
            }

            18 -> { // maps the orientation onto the wrap direction
                val value = when (p1 as ContainerOrientation) {
                    ContainerOrientation.HORIZONTAL -> 0
                    else -> 1
                }
                (target as WrapContainerLayout).setWrapDirection(value)
                Unit
            }

            19 -> { // saturating Long -> Int
                // Values fitting in an Int pass through; others clamp, e.g. 3,000,000,000 shifted
                // right by 31 is 1, not 0 or -1, so it becomes Int.MAX_VALUE, while -5 shifts to
                // -1 and stays -5.
                val raw = (p1 as Number).toLong()
                (target as GridContainerLayout).setColumnCount(
                    if (raw shr 31 == 0L || raw shr 31 == -1L) raw.toInt()
                    else if (raw > 0) Int.MAX_VALUE else Int.MIN_VALUE
                )
                Unit
            }

            20 -> { // releases focus before disabling the input
                val v = p1 as Boolean
                val host = target as InputView
                // Focus is released only when disabling a focused view, so a disabled input does
                // not keep focus.
                if (!v && host.isFocused) FocusUtils.releaseFocus(host)
                host.setInputEnabled(v)
                Unit
            }

            21 -> { // sets the ellipsis text
                (target as EllipsizedTextView).setEllipsis(p1 as CharSequence)
                Unit
            }

            22 -> { // sets the text
                (target as TextView).setText(p1 as CharSequence, TextView.BufferType.NORMAL)
                Unit
            }

            23 -> { // sets the image scale
                (target as ScalableImageView).setScale(p1 as ImageScale)
                Unit
            }

            24 -> { // resumes the waiting continuation
                val error = p1 as Throwable?
                val r = Unit
                (target as PendingContinuation).resumeWith(r)
                r
            }

            25 -> { // blocks touch interception while the flag is set
                (target as InterceptingFrameLayout).setOnInterceptTouchEventListener(
                    if (p1 as Boolean) TouchBlocker.INSTANCE else null
                )
                Unit
            }

            26 -> { // renders one type argument with its variance
                val token = p1 as TypeProjection
                target as TypeReference
                val direction = token.variance
                // A null variance is a star projection.
                if (direction == null) {
                    "*"
                } else {
                    val type = token.type
                    // Type references render through asString(true); any other type uses toString,
                    // e.g. IN with an id of T gives "in T".
                    val id = (type as? TypeReference)?.asString(true) ?: type.toString()
                    when (direction) {
                        Variance.INVARIANT -> id
                        Variance.IN -> "in $id"
                        Variance.OUT -> "out $id"
                    }
                }
            }

            27 -> { // shows either the error details or the error counter
                val data = p1 as ErrorModel
                target as ErrorVisualizer
                // On the first model, or when the showDetails mode flips, both views are removed
                // so only the view for the current mode is rebuilt below.
                if (target.lastModel == null || target.lastModel!!.showDetails != data.showDetails) {
                    if (target.counterContainer != null) target.root.removeView(target.counterContainer)
                    target.counterContainer = null
                    if (target.detailsView != null) target.root.removeView(target.detailsView)
                    target.detailsView = null
                }
                // Warnings drive the body and errors the title when combining text and choosing
                // the counter background.
                val hasBody = data.warningCount > 0
                val hasTitle = data.errorCount > 0

                if (data.showDetails) {
                    if (target.detailsView == null) {
                        val context = target.root.context
                        target.detailsView = ErrorDetailsView(
                            context,
                            DetailsAction(target, 0),
                            DetailsAction(target, 1)
                        ).also {
                            target.root.run { addView(it, ViewGroup.LayoutParams(-1, -1)) }
                        }
                    }
                    target.detailsView?.run {
                        var text = data.errorDetails
                        // With both errors and warnings the text is the warnings, a blank line,
                        // then the errors; with only warnings it is the warnings; otherwise it
                        // stays the error details.
                        if (hasBody && hasTitle) text = StringFormatter.concat(data.warningDetails, "\n\n", text)
                        else if (!hasTitle) text = data.warningDetails
                        messageView.setText(text)
                    }
                } else {
                    // An empty counter text removes the counter entirely instead of showing an
                    // empty badge.
                    if (data.counterText().isNotEmpty()) {
                        if (target.counterContainer == null) {
                            val context = target.root.context
                            val view = AppCompatTextView(context, null).apply {
                                setBackgroundResource(2131231163)
                                setTextSize(12f)
                                setTextColor(Color.BLACK)
                                gravity = Gravity.CENTER
                                elevation = resources
                                    .getDimension(2131165373)
                                setOnClickListener(ClickAction(target, 12))
                            }
                            val metrics = target.root.context.resources.displayMetrics
                            val size = androidx.appcompat.app.a_2.N(24, metrics)
                            // The badge is square, with the same margin on all four sides.
                            val params = ViewGroup.MarginLayoutParams(size, size)
                            val margin = androidx.appcompat.app.a_2.N(8, metrics)
                            params.topMargin = margin
                            params.leftMargin = margin
                            params.rightMargin = margin
                            params.bottomMargin = margin
                            val host = FrameContainerLayout(target.root.context, null, 0)
                            host.addView(view, params)
                            // -1 is MATCH_PARENT, so the wrapper fills the root in both
                            // directions.
                            target.root.run { addView(host, -1, -1) }
                            target.counterContainer = host
                        }
                    } else {
                        target.counterContainer?.run { target.root.removeView(this) }
                        target.counterContainer = null
                    }
                    // Only a text view as the first child is updated; anything else is left
                    // unchanged.
                    target.counterContainer?.getChildAt(0)?.let { child ->
                        if (child !is AppCompatTextView) return@let null
                        val re = child
                        re.text = data.counterText()
                        // Starts from the same background used at creation, switching to one
                        // resource when both errors and warnings exist and to another when only
                        // errors exist.
                        var bg = 2131231163
                        when {
                            hasTitle && hasBody -> bg = 2131231661
                            hasTitle -> bg = 2131231660
                        }
                        re.setBackgroundResource(bg)
                    }
                }
                // Stored last so the next call can compare showDetails against this model.
                target.lastModel = data
                Unit
            }

            28 -> { // rebinds the error observer to the observable for the new binding
                val input = p1 as BindingKey
                val container = target as ViewModelHolder
                val vm = container.viewModel as ErrorBindingModel
                // Closing the previous subscription first keeps the observer from staying attached
                // to the old state when rebinding.
                vm.subscription?.close()

                val platform = vm.dispatcher as PlatformDispatcher
                val handler = platform.getOrCreateState(input.tag, input.data)
                val observer = vm.observer as ErrorObserver
                handler.observers.add(observer)
                // After refreshing, the observer is called once with the current errors and
                // warnings so it shows them without waiting for the next change.
                handler.refresh()
                observer.invoke(handler.errors, handler.warnings)

                // Kept on the view model so the next binding can close it.
                vm.subscription = ObserverRegistration(1, handler, observer)
                Unit
            }

            else -> { // finishes the render session
                (target as RenderSession).finish()
                Unit
            }
        }
    }
}
