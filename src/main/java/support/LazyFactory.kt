/*
 * Wraps a factory in a lazy value, so create runs on first access and at most once.
 */
package support

import factories.ValueFactory
import lazyinit.LazyValue

object LazyFactory {
    fun create(factory: ValueFactory): LazyValue = lazy { factory.create() }
}
