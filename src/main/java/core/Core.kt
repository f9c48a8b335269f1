/*
 * Holds small key and handle types: a binding key that pairs a tag with an optional request, a log
 * id with value equality, and a closeable observer registration.
 */
package core

import content.TagRequest
import state.TagState
import tags.DataTag

class BindingKey(val tag: DataTag, val data: TagRequest?)

data class CompositeLogId(val dataTag: DataTag, val logId: String = "")

// Kind 1 holds a TagState observer; close unsubscribes it.
class ObserverRegistration(private val kind: Int, private val owner: Any?, private val observer: Any?) : java.io.Closeable {
    override fun close() {
        if (kind == 1) (owner as TagState).observers.remove(observer)
    }
}
