/*
 * Iterates a copy of the list made at construction and checks each item against the live list
 * before yielding it; null items are skipped too.
 */
package observer

// Walks a snapshot, skipping entries removed from the live list meanwhile.
class ObserverIterator(private val list: List<Any?>) : Iterator<Any?> {
    private val items = ArrayList(list)
    private var i = 0

    override fun hasNext(): Boolean {
        while (i < items.size && (items[i] == null || items[i] !in list)) i++
        return i < items.size
    }

    override fun next(): Any? = if (hasNext()) items[i++] else throw NoSuchElementException()
}
