/*
 * Implementers expose a mutable list of the disposables they own.
 */
package subscriptions

import callbacks.Disposable

interface SubscriptionHost {
    val subscriptions: MutableList<Disposable>
}
