/*
 * All three maps are plain HashMaps with no locking of their own, so concurrent access needs
 * outside synchronization.
 */
package expressions

// Variable name -> dependent expression ids; id -> cached value; id -> observers.
class VariableSubscriptions {
    val dependentKeys = HashMap<String, MutableSet<String>>()
    val cachedValues = HashMap<String, Any?>()
    val observers = HashMap<String, MutableList<() -> Unit>>()
}
