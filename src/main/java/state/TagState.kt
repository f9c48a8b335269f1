/*
 * Holds one tag's current payload, its gathered errors and warnings, and its error observers,
 * which are kept in insertion order.
 */
package state

class TagState {
    @JvmField var payload: Any? = null
    @JvmField val errors = ArrayList<Throwable>()
    @JvmField val warnings = ArrayList<Throwable>()
    @JvmField val observers = LinkedHashSet<bindings.ErrorObserver>()

    // Errors gathered for an earlier payload no longer apply.
    fun refresh() {
        errors.clear()
        warnings.clear()
    }
}
