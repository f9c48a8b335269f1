/*
 * Wraps a string callback, and consume does nothing when the consumer is null.
 */
package reporting

class StringConsumer(private val sink: (String?) -> Unit) {
    companion object {
        @JvmStatic fun consume(c: StringConsumer?, s: String?) { c?.sink?.invoke(s) }
    }
}
