/*
 * Prints elements as [a, b], each rendered by DispatchLambda kind 2.
 */
package collections

import app.dispatch.DispatchLambda

abstract class BaseCollection<E> : AbstractCollection<E>() {
    override fun toString() = joinToString(", ", "[", "]") { DispatchLambda(this, 2)(it) as CharSequence }
}
